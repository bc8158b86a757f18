package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** A12-A14: pasted goods links are imported, read, and the picked goods become a slot. */
public class LinkImportActivitiesTest extends SlotsAppTest {
    private Intent next(android.app.Activity screen) {
        await(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        return Shadows.shadowOf(screen).getNextStartedActivity();
    }

    private <A extends android.app.Activity> A start(Class<A> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void pastedLinksAreReadAndThePickedGoodBecomesASlot() throws Exception {
        signedIn(false);
        LinkImportPasteActivity paste = open(LinkImportPasteActivity.class, "linkImportPasteBackendUrl", null);
        ((ClipboardManager) paste.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("l",
                "连衣裙 https://v.douyin.com/abc123/\n凉鞋 https://v.douyin.com/def456/"));
        paste.findViewById(R.id.paste_add).performClick();
        await(() -> ((ViewGroup) paste.findViewById(R.id.link_rows)).getChildCount() == 2);
        paste.findViewById(R.id.paste_import).performClick();
        Intent progressIntent = next(paste);
        assertEquals(LinkImportProgressActivity.class.getName(), progressIntent.getComponent().getClassName());

        LinkImportProgressActivity progress = start(LinkImportProgressActivity.class, progressIntent);
        Intent pickIntent = next(progress);
        assertEquals(LinkImportPickActivity.class.getName(), pickIntent.getComponent().getClassName());

        LinkImportPickActivity pick = start(LinkImportPickActivity.class, pickIntent);
        ViewGroup rows = pick.findViewById(R.id.pick_rows);
        await(() -> rows.getChildCount() == 2);
        rows.getChildAt(1).performClick();
        pick.findViewById(R.id.pick_confirm).performClick();
        await(() -> slotsNow() == 1);
        JSONObject slot = call("GET", slotsPath() + "/" + slots().getJSONObject(0).getString("id"), token, null);
        assertEquals("商品2", slot.getJSONObject("storeInfo").getJSONArray("items").getJSONObject(0).getString("value"));
    }

    private int slotsNow() {
        try {
            return slots().length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anImportWhoseLinksAllFailShowsTheFailureAndOffersNoPick() throws Exception {
        signedIn(false);
        String importId = call("POST", "api/merchants/" + merchantId() + "/link-imports", token,
                "{\"links\":[\"https://example.com/a\"]}").getJSONObject("import").getString("id");
        LinkImportProgressActivity progress = open(LinkImportProgressActivity.class, "linkImportProgressBackendUrl",
                new Intent().putExtra("linkImportProgressImportId", importId));
        TextView title = progress.findViewById(R.id.irlTitle);
        await(() -> progress.getString(R.string.import_failed_title).equals(title.getText().toString()));
        assertNull(Shadows.shadowOf(progress).peekNextStartedActivity());
    }

    @Test
    public void pastingMoreLinksThanTheLimitKeepsTheFirstSix() throws Exception {
        signedIn(false);
        LinkImportPasteActivity paste = open(LinkImportPasteActivity.class, "linkImportPasteBackendUrl", null);
        StringBuilder links = new StringBuilder();
        for (int i = 1; i <= 7; i++) links.append("商品").append(i).append(" https://v.douyin.com/item").append(i).append("/\n");
        ((ClipboardManager) paste.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("l", links));
        paste.findViewById(R.id.paste_add).performClick();
        await(() -> !paste.pasting);
        assertEquals(6, ((ViewGroup) paste.findViewById(R.id.link_rows)).getChildCount());
    }
}
