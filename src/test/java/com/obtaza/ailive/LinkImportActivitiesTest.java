package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pasted goods links are imported, read (a failed link again on retry), and the picked goods become a slot. */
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
                "连衣裙 ¥89.9 https://v.douyin.com/abc123/\n凉鞋 https://v.douyin.com/def456/"));
        paste.findViewById(R.id.paste_add).performClick();
        await(() -> ((ViewGroup) paste.findViewById(R.id.link_rows)).getChildCount() == 2);
        assertEquals(android.view.View.GONE, paste.findViewById(R.id.status_bar).getVisibility());
        paste.findViewById(R.id.paste_import).performClick();
        Intent progressIntent = next(paste);
        assertEquals(LinkImportProgressActivity.class.getName(), progressIntent.getComponent().getClassName());

        LinkImportProgressActivity progress = start(LinkImportProgressActivity.class, progressIntent);
        Intent pickIntent = next(progress);
        assertEquals(LinkImportPickActivity.class.getName(), pickIntent.getComponent().getClassName());

        // The backend reads the link out of each pasted share text.
        assertEquals("https://v.douyin.com/abc123/", call("GET", "api/merchants/" + merchantId() + "/link-imports/"
                + pickIntent.getStringExtra("linkImportPickImportId"), token, null).getJSONObject("import")
                .getJSONArray("links").getJSONObject(0).getString("url"));
        LinkImportPickActivity pick = start(LinkImportPickActivity.class, pickIntent);
        ViewGroup rows = pick.findViewById(R.id.pick_rows);
        await(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        pick.findViewById(R.id.pick_confirm).performClick();

        // The picked goods open in the store form with the import's review: the second link gave no price.
        StoreInfoActivity form = start(StoreInfoActivity.class, next(start(LinkImportProgressActivity.class, next(pick))));
        ViewGroup products = form.findViewById(R.id.productListContainer);
        await(() -> form.draftId != null);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < products.getChildCount(); i++) names.append(((TextView) products.getChildAt(i).findViewById(R.id.etProductName)).getText()).append(' ');
        assertEquals("商品1 商品2 ", names.toString());
        assertEquals(form.getString(R.string.store_import_warning_head), ((TextView) form.findViewById(R.id.importListHead)).getText().toString());
        assertEquals("89.9", ((TextView) products.getChildAt(0).findViewById(R.id.etProductPrice)).getText().toString());
        assertEquals(form.getString(R.string.store_info_product_price_needed_hint),
                ((TextView) products.getChildAt(1).findViewById(R.id.etProductPrice)).getHint().toString());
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

    private String importWhileTheReaderIsDown() throws Exception {
        call("POST", "test-only/link-reader", null, "{\"available\":false}");
        String importId = call("POST", "api/merchants/" + merchantId() + "/link-imports", token, "{\"links\":[\"https://v.douyin.com/abc123/\"]}")
                .getJSONObject("import").getString("id");
        call("POST", "test-only/link-reader", null, "{\"available\":true}");
        return importId;
    }

    private LinkImportProgressActivity failedProgress(String importId) {
        LinkImportProgressActivity progress = open(LinkImportProgressActivity.class, "linkImportProgressBackendUrl",
                new Intent().putExtra("linkImportProgressImportId", importId));
        TextView title = progress.findViewById(R.id.irlTitle);
        await(() -> progress.getString(R.string.import_failed_title).equals(title.getText().toString()));
        return progress;
    }

    @Test
    public void aLinkThatTimedOutIsReadOnRetryAndThePickOpens() throws Exception {
        signedIn(false);
        String importId = importWhileTheReaderIsDown();
        LinkImportProgressActivity progress = failedProgress(importId);
        ViewGroup steps = progress.findViewById(R.id.importStepsContainer);
        assertEquals(progress.getString(R.string.import_fail_reader_timeout),
                ((TextView) steps.getChildAt(0).findViewById(R.id.importStepHint)).getText().toString());

        progress.findViewById(R.id.btnIrlSecondary).performClick();
        Intent pickIntent = next(progress);
        assertEquals(LinkImportPickActivity.class.getName(), pickIntent.getComponent().getClassName());
        assertEquals(progress.getString(R.string.import_row_read),
                ((TextView) steps.getChildAt(0).findViewById(R.id.importStepDetail)).getText().toString());
        JSONObject held = call("GET", "api/merchants/" + merchantId() + "/link-imports/" + importId, token, null).getJSONObject("import");
        assertEquals("picking", held.getString("state"));
        assertEquals("read", held.getJSONArray("links").getJSONObject(0).getString("state"));
    }

    @Test
    public void cancellingAnImportEndsItInTheBackendAndClosesTheScreen() throws Exception {
        signedIn(false);
        String importId = importWhileTheReaderIsDown();
        LinkImportProgressActivity progress = failedProgress(importId);
        progress.findViewById(R.id.btnIrlHome).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.import_choice_note).performClick();
        await(progress::isFinishing);
        assertEquals(progress.getString(R.string.link_import_cancelled), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(progress).peekNextStartedActivity());
        assertEquals("cancelled", call("GET", "api/merchants/" + merchantId() + "/link-imports/" + importId, token, null)
                .getJSONObject("import").getString("state"));
    }

    @Test
    public void aPickAboveTheLimitIsRefusedAndOnlyTheFirstThreeBecomeTheSlot() throws Exception {
        signedIn(false);
        String importId = call("POST", "api/merchants/" + merchantId() + "/link-imports", token, "{\"links\":[\"https://v.douyin.com/a1/\","
                + "\"https://v.douyin.com/a2/\",\"https://v.douyin.com/a3/\",\"https://v.douyin.com/a4/\"]}").getJSONObject("import").getString("id");
        LinkImportPickActivity pick = open(LinkImportPickActivity.class, "linkImportPickBackendUrl",
                new Intent().putExtra("linkImportPickImportId", importId));
        ViewGroup rows = pick.findViewById(R.id.pick_rows);
        await(() -> rows.getChildCount() == 4);
        for (int i = 0; i < 4; i++) rows.getChildAt(i).performClick();
        assertEquals(pick.getString(R.string.link_import_pick_limit, 3), ShadowToast.getTextOfLatestToast());
        assertFalse(rows.getChildAt(3).isSelected());
        assertEquals(pick.getString(R.string.link_import_pick_count, 3, 3), ((TextView) pick.findViewById(R.id.pick_meta)).getText().toString());

        pick.findViewById(R.id.pick_confirm).performClick();
        await(() -> slotsNow() == 1);
        JSONArray items = call("GET", slotsPath() + "/" + slots().getJSONObject(0).getString("id"), token, null)
                .getJSONObject("storeInfo").getJSONArray("items");
        // The store's name, then a name per picked good.
        assertEquals(4, items.length());
        assertEquals("商品3", items.getJSONObject(3).getString("value"));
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
        assertEquals(paste.getString(R.string.link_import_paste_state_overflow, 6),
                ((TextView) paste.findViewById(R.id.status_text)).getText().toString());
    }
}
