package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The store and product form becomes a store_product slot holding its fields as items. */
public class StoreInfoActivityTest extends SlotsAppTest {
    private static final int[] STORE_FIELDS = {R.id.etStoreName, R.id.etBrandName, R.id.etAddress, R.id.etBusinessHours,
            R.id.etValidityPolicy, R.id.etReservationPolicy, R.id.etRefundPolicy, R.id.etPositioning,
            R.id.etSellingPoint, R.id.etStyleReference};

    private int slotsNow() {
        try {
            return slots().length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void fillAndSave(StoreInfoActivity screen) {
        for (int field : STORE_FIELDS) ((EditText) screen.findViewById(field)).setText("值" + field % 100);
        ((EditText) screen.findViewById(R.id.etStoreName)).setText("小李服装店");
        View row = ((ViewGroup) screen.findViewById(R.id.productListContainer)).getChildAt(0);
        ((EditText) row.findViewById(R.id.etProductName)).setText("纯棉T恤");
        ((EditText) row.findViewById(R.id.etProductListPrice)).setText("99");
        ((EditText) row.findViewById(R.id.etProductPrice)).setText("59");
        ((EditText) row.findViewById(R.id.etProductContents)).setText("一件");
        ((EditText) row.findViewById(R.id.etProductRestriction)).setText("不限");
        screen.findViewById(R.id.importStoreButton).performClick();
    }

    @Test
    public void aFilledFormIsSavedAsAStoreProductSlot() throws Exception {
        signedIn(false);
        StoreInfoActivity screen = open(StoreInfoActivity.class, "storeInfoBackendUrl", null);
        fillAndSave(screen);
        await(() -> slotsNow() == 1);
        JSONObject slot = slots().getJSONObject(0);
        assertEquals("store_product", slot.getString("kind"));
        await(() -> !screen.saving);
        JSONArray items = call("GET", slotsPath() + "/" + slot.getString("id"), token, null)
                .getJSONObject("storeInfo").getJSONArray("items");
        assertTrue(items.toString(), items.toString().contains("纯棉T恤") && items.toString().contains("brand.name"));
    }

    @Test
    public void aFormWithoutStoreNameSendsNothing() throws Exception {
        signedIn(false);
        StoreInfoActivity screen = open(StoreInfoActivity.class, "storeInfoBackendUrl", null);
        ((EditText) screen.findViewById(R.id.etBrandName)).setText("小李");
        screen.findViewById(R.id.importStoreButton).performClick();
        assertEquals(screen.getString(R.string.store_info_store_name_required), ShadowToast.getTextOfLatestToast());
        assertEquals(0, slotsNow());
    }

    @Test
    public void aSaveOverAnEditMadeElsewhereIsRefusedAndTheFormReloads() throws Exception {
        signedIn(false);
        String id = call("POST", slotsPath(), token, "{\"kind\":\"store_product\",\"title\":\"旧店\"}").getJSONObject("slot").getString("id");
        StoreInfoActivity screen = open(StoreInfoActivity.class, "storeInfoBackendUrl", new android.content.Intent()
                .putExtra("com.obtaza.ailive.extra.LIVE_SLOT_ID", id).putExtra("com.obtaza.ailive.extra.LIVE_SLOT_KIND", "store_product"));
        await(() -> !screen.saving && screen.draftId != null);
        call("PUT", slotsPath() + "/" + id + "/store-info", token, "{\"title\":\"别处改的店\",\"items\":[{\"key\":\"brand.name\",\"value\":\"别处\"}]}");
        fillAndSave(screen);
        await(() -> screen.getString(R.string.slot_paste_version_conflict).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("别处改的店", slots().getJSONObject(0).getString("title"));
    }

    @Test
    public void refreshShowsAnEditMadeElsewhereAndCloseLeaves() throws Exception {
        signedIn(false);
        String id = call("POST", slotsPath(), token, "{\"kind\":\"store_product\",\"title\":\"旧店\"}").getJSONObject("slot").getString("id");
        StoreInfoActivity screen = open(StoreInfoActivity.class, "storeInfoBackendUrl", new android.content.Intent()
                .putExtra("com.obtaza.ailive.extra.LIVE_SLOT_ID", id));
        await(() -> !screen.saving && screen.draftId != null);
        assertEquals("", screen.notesInput.getText().toString());
        call("PUT", slotsPath() + "/" + id + "/store-info", token, "{\"title\":\"别处改的店\",\"items\":[]}");
        screen.findViewById(R.id.saveStoreButton).performClick();
        await(() -> "别处改的店".equals(screen.storeNameInput.getText().toString()));
        screen.findViewById(R.id.addProductButton).performClick();
        assertTrue(screen.isFinishing());
    }
}
