/*
 * Shows and edits a store profile: eleven store fields plus a list of product input rows, loaded
 * from a cached draft, a server draft for a live slot, or a link import, and saved as ordered
 * key/value entries on a background single-thread executor. onCreate reads intent extras, builds
 * clients and binds views, then picks one load path. applyLoadResult feeds populateForm, which
 * rebuilds the rows through addProductRow and bindProductRow and redraws the import warnings and
 * the missing-field summary. The saving and isLive flags decide editability everywhere. Every
 * background task gets a fresh requestCounter value as its id.
 */
package com.obtaza.ailive;

import app.live.ActivityHelper;

import app.sheet.TaskRunnable;

import app.live.ActionClickListener4;
import app.live.ActionRunnable;
import app.live.ApiClient3;
import app.live.ApiException2;
import auth.ErrorCodes;
import app.live.ClickHandler;
import app.live.CommercialCredentialStore;
import app.live.ContactQrCache;
import app.live.ContentPayload;
import app.live.DistributorInfo;
import app.live.LiveSlot;
import app.live.DraftRecoveryStore;
import app.live.FlagSet2;
import app.live.HttpClientFactory;
import app.live.ImmutableLists;
import app.live.ImportRepository;
import app.live.InsetsUtils;
import app.live.KeyBuilder;
import app.live.KeyValue;
import app.live.LiveHelpers;
import app.live.LoadState;
import app.live.LoadingController;
import app.live.MerchantProfile;
import app.live.MessageText;
import app.live.ProductEntry;
import app.live.ReadOnlyList;
import app.live.ReferenceScriptLauncher;
import app.live.RequestBuilder;
import app.live.RequestConfig;
import app.live.StoreInfoClickListener;
import app.live.StoreInfoTextWatcher;
import app.live.StoreSyncTask;
import app.live.TaskRunnable2;
import app.live.ViewUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.OkHttpClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoreInfoActivity extends AppCompatActivity {
    /**
     * The five editable fields of one product row. setFieldsEnabled and addProductRow use this
     * list both to lock fields and to attach the row text watcher, so a new field in the row
     * layout needs its id here to follow the lock state.
     */
    public static final int[] productFieldIds = {
            R.id.etProductName,
            R.id.etProductListPrice,
            R.id.etProductPrice,
            R.id.etProductContents,
            R.id.etProductRestriction
    };

    public TextView statusText;
    public TextView primaryLinkView;
    public TextView secondaryLinkView;
    public View contentView;
    public EditText storeNameInput;
    public EditText brandNameInput;
    public EditText addressInput;
    public EditText businessHoursInput;
    public EditText validityInput;
    public EditText reservationInput;
    public EditText refundInput;
    public EditText positioningInput;
    public EditText sellingPointInput;
    public EditText styleReferenceInput;
    public EditText notesInput;
    public LinearLayout productListContainer;
    /**
     * Inflated product rows in display order, kept parallel with the children of
     * productListContainer; collectForm reads products in this order, and each row's tag holds its
     * product key.
     */
    public final ArrayList<View> productRows = new ArrayList<>();
    /**
     * Loading indicator over the product list section; render calls showLoading on it and reload
     * and onCreate call reset.
     */
    public LoadingController productSelector;

    public CommercialCredentialStore authManager;
    public RequestBuilder account;
    public OkHttpClient apiService;
    public ApiClient3 apiClient;
    public ImportRepository storeApi;
    public DraftRecoveryStore draftRepository;
    public MessageText draftKey;
    public ExecutorService executor;
    /**
     * Empty means absent; onCreate sets this and the two ids below from intent extras, trimmed,
     * with null turned into "".
     */
    public String backendUrl = "";
    public String liveSlotId = "";
    public String linkImportId = "";
    /**
     * Null until applyLoadResult runs; autoSave derives hasDraft from this null check.
     */
    public String draftId;
    /** The last draft load error shown to the user; cleared when a draft loads. */
    public String draftError = "";
    /**
     * Import review data taken from the loaded draft's owner, or null when the draft has none;
     * bindProductRow and updateWarnings read it.
     */
    public ImmutableLists draftStatus;
    public int draftRevision;
    /**
     * Set from the loaded slot; bindSummary hides the import button and relabels the review button
     * when true.
     */
    public boolean listOnly;
    public boolean hasPendingSave;
    /**
     * Set in onCreate from the intent and turned on by applyLoadResult for a live slot; no shown
     * code turns it off again.
     */
    public boolean isLive;
    public boolean saving;
    /**
     * True while populateForm or addProductRow writes text into fields programmatically.
     */
    public boolean populating;
    /** Follows saving: while the form is locked for a request, a refresh tap starts nothing. */
    public boolean requestInFlight;
    /** Set when the user asked for the refresh, not the screen on its own. */
    public boolean manualRefresh;
    /**
     * Incremented before each background task and passed to it as its id; onDestroy increments it
     * once more, so any id handed out earlier no longer equals the current count.
     */
    public int requestCounter;
    public final String createPath = ApiClient3.newId("ls-create");
    /**
     * The profile last passed to populateForm; collectForm copies its unmatchedItems forward
     * because the form has no fields for them.
     */
    public MerchantProfile currentInfo = new MerchantProfile();

    // 从表单读出当前门店信息和商品列表。
    public final MerchantProfile collectForm() {
        MerchantProfile info = new MerchantProfile();
        info.name = textOf(storeNameInput);
        info.brandName = textOf(brandNameInput);
        info.address = textOf(addressInput);
        info.businessHours = textOf(businessHoursInput);
        info.validityPolicy = textOf(validityInput);
        info.reservationPolicy = textOf(reservationInput);
        info.refundPolicy = textOf(refundInput);
        info.positioning = textOf(positioningInput);
        info.sellingPoint = textOf(sellingPointInput);
        info.referenceText = textOf(styleReferenceInput);
        // The notes field is read untrimmed, unlike every other field read through textOf.
        info.contentType = notesInput.getText() == null ? "" : notesInput.getText().toString();
        for (View item : productRows) {
            ProductEntry product = new ProductEntry();
            // A row with no tag yields an empty key; submitStoreInfo later replaces any key that
            // does not match its pattern.
            product.key = item.getTag() == null ? "" : String.valueOf(item.getTag());
            product.name = textOf(item.findViewById(R.id.etProductName));
            product.listPriceText = textOf(item.findViewById(R.id.etProductListPrice));
            product.priceText = textOf(item.findViewById(R.id.etProductPrice));
            product.contents = textOf(item.findViewById(R.id.etProductContents));
            product.restriction = textOf(item.findViewById(R.id.etProductRestriction));
            info.products.add(product);
        }
        // Unmatched items come from the last populated profile, not from the views, so they
        // survive edits unchanged.
        info.unmatchedItems.addAll(currentInfo.unmatchedItems);
        return info;
    }

    /**
     * Null-tolerant read: a null view or a null Editable gives "", and any other text is trimmed.
     */
    public static String textOf(EditText input) {
        return input == null || input.getText() == null ? "" : input.getText().toString().trim();
    }

    // 标题被占用时按序号换标题重试，最多 20 次；导入链接已被使用时沿用返回的场次。
    public final String createLiveSlot(String token, String content, String sourceId, String title) throws ApiException2 {
        // Each attempt passes its number to slotTitle and into the request key
        // "li-create-<sourceId>-<attempt>"; for example, sourceId "abc" on the third try sends
        // "li-create-abc-2".
        ApiException2 lastError = null;
        int attempt = 0;
        while (attempt < 20) {
            try {
                return apiClient.createLiveSlot(backendUrl, token, content, "store_product",
                        ActivityHelper.slotTitle(title, attempt),
                        "li-create-" + sourceId + "-" + Math.max(0, attempt), sourceId,
                        null, null).id;
            } catch (ApiException2 e) {
                lastError = e;
                String code = e.code;
                // When the import was already consumed and the error body names a slot, that slot
                // id is returned in place of creating a new one.
                if (code.equals("LINK_IMPORT_ALREADY_CONSUMED") && !e.getBodyString("liveSlotId").isEmpty()) {
                    return e.getBodyString("liveSlotId");
                }
                // Only a title conflict leads to another attempt; any other error code is rethrown
                // at once.
                if (!code.equals("LIVE_SLOT_TITLE_TAKEN")) {
                    throw e;
                }
                attempt++;
            }
        }
        // Reached only after 20 title conflicts, so lastError holds the last of them and is never
        // null here.
        throw lastError;
    }

    /**
     * Maps missing-field keys to display names and binds the summary text and both buttons.
     * "title" and "product" have fixed labels; product keys go through parseProductKey, where
     * element 1 is the field, and only name, priceText and contents get a label, so other fields
     * are dropped. The LinkedHashSet keeps first-seen order and merges duplicates, so two products
     * both missing a name show "product name" once.
     */
    public static void bindSummary(
            View warning,
            boolean listOnly,
            ArrayList<String> missingFields,
            boolean lockedOrSaving) {
        TextView text = warning.findViewById(R.id.storeRequiredText);
        TextView importButton = warning.findViewById(R.id.importStoreButton);
        TextView reviewButton = warning.findViewById(R.id.reviewStoreButton);
        Context context = warning.getContext();
        LinkedHashSet<String> displayNames = new LinkedHashSet<>();
        for (String key : missingFields) {
            String name = null;
            if ("title".equals(key)) {
                name = context.getString(R.string.store_info_store_name);
            } else if ("product".equals(key)) {
                name = context.getString(R.string.store_info_product);
            } else {
                String[] product = MerchantProfile.parseProductKey(key);
                if (product != null) {
                    switch (product[1]) {
                        case "name":
                            name = context.getString(R.string.store_info_product_name);
                            break;
                        case "priceText":
                            name = context.getString(R.string.store_info_product_price);
                            break;
                        case "contents":
                            name = context.getString(R.string.store_info_product_details);
                            break;
                        default:
                            break;
                    }
                }
            }
            if (name != null) {
                displayNames.add(name);
            }
        }
        String summary;
        if (displayNames.isEmpty()) {
            summary = "";
        } else {
            ArrayList<String> names = new ArrayList<>(displayNames);
            // Up to three names are joined with the localized comma; with more, the first three
            // plus the total count go into store_info_missing_summary, e.g. five names show three
            // of them and 5.
            if (names.size() <= 3) {
                summary = String.join(context.getString(R.string.store_info_list_comma), names);
            } else {
                summary = context.getString(
                        R.string.store_info_missing_summary,
                        String.join(context.getString(R.string.store_info_list_comma), names.subList(0, 3)),
                        names.size());
            }
        }
        // An empty summary hides the text; otherwise the prefix is followed by the summary, and
        // the bold and warning-color spans cover only the appended summary range.
        if (summary.isEmpty()) {
            text.setVisibility(View.GONE);
        } else {
            text.setVisibility(View.VISIBLE);
            SpannableStringBuilder rich = new SpannableStringBuilder(
                    warning.getContext().getString(R.string.store_info_warning_prefix));
            int start = rich.length();
            rich.append(summary);
            rich.setSpan(new StyleSpan(Typeface.BOLD), start, rich.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            rich.setSpan(
                    new ForegroundColorSpan(warning.getContext().getColor(R.color.app_warning)),
                    start,
                    rich.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(rich);
        }
        // The import button is hidden in list-only mode, and the review button is enabled only
        // when not locked or saving and nothing is missing.
        importButton.setVisibility(listOnly ? View.GONE : View.VISIBLE);
        importButton.setEnabled(!lockedOrSaving);
        reviewButton.setText(listOnly
                ? R.string.store_info_skip_complete
                : R.string.store_info_create_slot);
        reviewButton.setEnabled(!lockedOrSaving && summary.isEmpty());
    }

    // 有草稿时后台刷新，没有草稿时先锁定表单再加载。
    public final void autoSave() {
        // Skips when the activity is finishing or destroyed, or when the executor is gone or shut
        // down; onDestroy sets it to null.
        if (!isFinishing() && !isDestroyed()) {
            ExecutorService service = executor;
            if (service != null && !service.isShutdown()) {
                int requestId = ++requestCounter;
                boolean hasDraft = draftId != null;
                // With no draft loaded yet, the form is locked until the task ends; with a draft
                // already shown, as after a cache hit in onCreate, the form stays editable during
                // the refresh.
                if (!hasDraft) {
                    setSaving(true);
                }
                // Session, account method and slot id are captured on the UI thread before the
                // task is queued.
                TaskRunnable session = ErrorCodes.currentSession();
                String method = (String) account.method;
                String slotId = liveSlotId;
                executor.execute(new ActionRunnable(this, method, slotId, session, requestId, hasDraft, 2));
            }
        }
    }

    /**
     * Locks the form, shows the import loading status and queues the link import with a fresh
     * request id; unlike autoSave it does not check whether the activity is finishing.
     */
    public final void importFromLink() {
        ExecutorService service = executor;
        if (service != null && !service.isShutdown()) {
            int requestId = ++requestCounter;
            setSaving(true);
            showStatus(getString(R.string.store_import_loading), false);
            String method = (String) account.method;
            String importId = linkImportId;
            executor.execute(new TaskRunnable2(this, method, importId, requestId, 23));
        }
    }

    public final void refreshSummary() {
        // Rebuilds the profile from the current views on every call, and passes isLive or saving
        // as the lock so the buttons follow both.
        ArrayList<String> missingFields = collectForm().missingFields();
        bindSummary(findViewById(R.id.storeRequiredHint), listOnly, missingFields, isLive || saving);
    }

    // 用给定的门店信息替换整个表单。
    public final void populateForm(MerchantProfile profile) {
        // populating stays true while every field and row is rewritten and is cleared before
        // updateWarnings and refreshSummary run.
        populating = true;
        currentInfo = profile;
        contentView.setVisibility(View.VISIBLE);
        storeNameInput.setText(profile.name);
        brandNameInput.setText(profile.brandName);
        addressInput.setText(profile.address);
        businessHoursInput.setText(profile.businessHours);
        validityInput.setText(profile.validityPolicy);
        reservationInput.setText(profile.reservationPolicy);
        refundInput.setText(profile.refundPolicy);
        positioningInput.setText(profile.positioning);
        sellingPointInput.setText(profile.sellingPoint);
        styleReferenceInput.setText(profile.referenceText);
        notesInput.setText(profile.contentType);
        // The row list and the container are cleared together so they stay parallel.
        productRows.clear();
        productListContainer.removeAllViews();
        for (ProductEntry product : profile.products) {
            addProductRow(product);
        }
        // An empty product list still gets one blank row from newProduct, so the form always shows
        // at least one product.
        if (profile.products.isEmpty()) {
            addProductRow(MerchantProfile.newProduct());
        }
        populating = false;
        updateWarnings();
        // A live slot keeps the locked status message visible; otherwise any earlier status is
        // hidden.
        if (isLive) {
            showStatus(getString(R.string.store_info_locked_status), false);
        } else {
            statusText.setVisibility(View.GONE);
        }
        setFieldsEnabled(!isLive && !saving);
        refreshSummary();
    }

    /**
     * Titles are 1-based and recomputed for every row, so positions stay consecutive whenever the
     * list changes.
     */
    public final void renumberProductRows() {
        for (int index = 0; index < productRows.size(); index++) {
            TextView title = productRows.get(index).findViewById(R.id.tvProductTitle);
            title.setText(getString(R.string.store_info_product_item_number, index + 1));
        }
    }

    public final void setSaving(boolean value) {
        // saving and requestInFlight always move together; the fields and the save button are
        // enabled only when not saving and not live, and refreshSummary then rebinds the summary
        // buttons with the new lock.
        saving = value;
        requestInFlight = value;
        setFieldsEnabled(!value && !isLive);
        findViewById(R.id.saveStoreButton).setEnabled(!value && !isLive);
        refreshSummary();
    }

    // 统一控制门店信息和商品表单的可编辑状态。
    public final void setFieldsEnabled(boolean enabled) {
        // Covers the eleven store fields and, for each current row, its five fields and its remove
        // button; the add-product button is not part of this set.
        EditText[] fields = {
                storeNameInput, brandNameInput, addressInput, businessHoursInput,
                validityInput, reservationInput, refundInput, positioningInput,
                sellingPointInput, styleReferenceInput, notesInput
        };
        for (EditText field : fields) {
            field.setEnabled(enabled);
        }
        for (View row : productRows) {
            for (int id : productFieldIds) {
                row.findViewById(id).setEnabled(enabled);
            }
            row.findViewById(R.id.btnRemoveProduct).setEnabled(enabled);
        }
    }

    public final void render(LoadState state) {
        // Only the loading state is handled: the status line is hidden and the loader shown; other
        // states leave the views as they are.
        if (state.loading) {
            statusText.setVisibility(View.GONE);
            productSelector.showLoading();
        }
    }

    // 按进入页时的顺序重新加载：有场次时刷新草稿，否则重新读取链接导入。
    public final void reload() {
        // Same configuration check as onCreate; when anything is missing, the error status is
        // shown and the loader reset.
        if (account == null || !account.isReady()
                || authManager.getToken().isEmpty() || backendUrl.isEmpty()) {
            showStatus(getString(R.string.store_info_config_missing), true);
            productSelector.reset();
        } else if (!liveSlotId.isEmpty()) {
            autoSave();
        } else if (!linkImportId.isEmpty()) {
            importFromLink();
        } else {
            productSelector.reset();
        }
    }

    /** true saves the form as it stands, false saves it complete and goes on to the slot. */
    public final void selectOption(boolean confirmed) {
        submitStoreInfo(confirmed);
    }

    public final void showStatus(String message, boolean error) {
        // Always makes the status visible; error selects the error color, otherwise the secondary
        // text color.
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(message);
        statusText.setTextColor(getColor(error ? R.color.status_error : R.color.app_text_secondary));
    }

    // 校验后把表单整理成 key/value 条目，在后台提交。
    public final void submitStoreInfo(boolean confirmed) {
        // Ignored while a save is running or after onDestroy has cleared the executor.
        if (!saving && executor != null) {
            // A live slot is not saved at all; the generate dialog opens instead with the raw,
            // untrimmed store name text.
            if (isLive) {
                ReferenceScriptLauncher.showGenerateDialog(this, backendUrl, liveSlotId, storeNameInput.getText().toString(), null);
                return;
            }
            MerchantProfile info = collectForm();
            // A blank store name blocks saving even when confirmed is true.
            if (info.name.trim().isEmpty()) {
                Toast.makeText(this, R.string.store_info_store_name_required, Toast.LENGTH_SHORT).show();
                storeNameInput.requestFocus();
                return;
            }
            // Unconfirmed submits with missing fields only refresh the summary so the user sees
            // what is missing.
            if (!confirmed && !info.missingFields().isEmpty()) {
                refreshSummary();
                return;
            }
            int requestId = ++requestCounter;
            setSaving(true);
            String method = (String) account.method;
            String title = info.name.trim();
            // Entry order is brand name, address, business hours, then five keys per product, then
            // policies, positioning, selling point and reference text, and finally the unmatched
            // items; every call shares seenKeys.
            ArrayList entries = new ArrayList<>();
            LinkedHashSet seenKeys = new LinkedHashSet<>();
            MerchantProfile.addUnique(entries, seenKeys, "brand.name", info.brandName);
            MerchantProfile.addUnique(entries, seenKeys, "location.main.address", info.address);
            MerchantProfile.addUnique(entries, seenKeys, "location.main.businessHours", info.businessHours);
            for (ProductEntry product : info.products) {
                // Empty product rows send no entries at all.
                if (product != null && !product.isEmpty()) {
                    StringBuilder prefixBuilder = new StringBuilder("product.");
                    String rawKey = product.key;
                    String productKey = rawKey == null ? "" : rawKey.trim();
                    // 商品 key 不合法时换成新生成的 key，并写回商品。
                    if (!productKey.matches("[A-Za-z0-9_-]+")) {
                        productKey = MerchantProfile.newProduct().key;
                        product.key = productKey;
                    }
                    // The built prefix followed by each field name gives the entry key for that
                    // product field.
                    String prefix = KeyBuilder.build(prefixBuilder, productKey, ".");
                    MerchantProfile.addUnique(entries, seenKeys, prefix + "name", product.name);
                    MerchantProfile.addUnique(entries, seenKeys, prefix + "listPriceText", product.listPriceText);
                    MerchantProfile.addUnique(entries, seenKeys, prefix + "priceText", product.priceText);
                    MerchantProfile.addUnique(entries, seenKeys, prefix + "contents", product.contents);
                    MerchantProfile.addUnique(entries, seenKeys, prefix + "restriction", product.restriction);
                }
            }
            MerchantProfile.addUnique(entries, seenKeys, "policy.validity", info.validityPolicy);
            MerchantProfile.addUnique(entries, seenKeys, "policy.reservation", info.reservationPolicy);
            MerchantProfile.addUnique(entries, seenKeys, "policy.refund", info.refundPolicy);
            MerchantProfile.addUnique(entries, seenKeys, "brand.positioning", info.positioning);
            MerchantProfile.addUnique(entries, seenKeys, "brand.sellingPoint.1", info.sellingPoint);
            MerchantProfile.addUnique(entries, seenKeys, "style.referenceText", info.referenceText);
            for (KeyValue item : info.unmatchedItems) {
                MerchantProfile.addUnique(entries, seenKeys, item.name, item.value);
            }
            String contentType = info.contentType;
            // The title goes out trimmed and the content type as typed; the task also gets
            // confirmed and the request id.
            executor.execute(new StoreSyncTask(this, method, title, contentType, entries, confirmed, requestId));
        }
    }

    public final void cacheDraft(RequestConfig draft) {
        // Writes only when the repository exists, which onCreate sets up only on the slot path,
        // and a slot id is present; the entry is keyed per slot under the same page key that
        // onCreate reads.
        if (draftRepository != null && !liveSlotId.isEmpty()) {
            try {
                draftRepository.putCache(draftKey,
                        DraftRecoveryStore.pageCacheKey("knowledge.current-draft.v2", liveSlotId), draft.payload);
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_info);
        // Applies window insets to the activity, passing the import warning and required-hint
        // views.
        InsetsUtils.applyActivityInsets(
                this, R.id.importListWarning, R.id.storeRequiredHint);

        Intent intent = getIntent();
        // The backend URL is normalized before any request or cache key uses it.
        backendUrl = LiveHelpers.normalizeBaseUrl(intent.getStringExtra("storeInfoBackendUrl"));
        String slotExtra = intent.getStringExtra("com.obtaza.ailive.extra.LIVE_SLOT_ID");
        liveSlotId = slotExtra == null ? "" : slotExtra.trim();
        linkImportId = intent.getStringExtra("storeInfoLinkImportId");
        if (linkImportId == null) {
            linkImportId = "";
        } else {
            linkImportId = linkImportId.trim();
        }
        isLive = intent.getBooleanExtra("storeInfoIsLive", false);

        authManager = new CommercialCredentialStore(this);
        account = authManager.getMerchant();
        apiService = HttpClientFactory.defaultClient;
        apiClient = new ApiClient3(apiService);
        storeApi = new ImportRepository(apiService);
        // One worker thread, so load, import and save tasks run one at a time in submission order.
        executor = Executors.newSingleThreadExecutor();

        statusText = findViewById(R.id.storeStatusText);
        TextView summaryText = findViewById(R.id.storeRequiredText);
        primaryLinkView = findViewById(R.id.importStoreButton);
        secondaryLinkView = findViewById(R.id.reviewStoreButton);
        contentView = findViewById(R.id.storeInfoContent);
        storeNameInput = findViewById(R.id.etStoreName);
        brandNameInput = findViewById(R.id.etBrandName);
        addressInput = findViewById(R.id.etAddress);
        businessHoursInput = findViewById(R.id.etBusinessHours);
        validityInput = findViewById(R.id.etValidityPolicy);
        reservationInput = findViewById(R.id.etReservationPolicy);
        refundInput = findViewById(R.id.etRefundPolicy);
        positioningInput = findViewById(R.id.etPositioning);
        sellingPointInput = findViewById(R.id.etSellingPoint);
        styleReferenceInput = findViewById(R.id.etStyleReference);
        notesInput = findViewById(R.id.etContentType);
        productListContainer = findViewById(R.id.productListContainer);
        productSelector = LoadingController.attach(
                this, (ViewGroup) findViewById(R.id.productListSection), 1, false,
                ((ViewGroup) findViewById(R.id.productListSection)).getChildAt(0));

        // Each of the four buttons gets the same listener class with its own index, which selects
        // its action.
        findViewById(R.id.addProductButton).setOnClickListener(new StoreInfoClickListener(this, 0));
        findViewById(R.id.saveStoreButton).setOnClickListener(new StoreInfoClickListener(this, 1));
        primaryLinkView.setOnClickListener(new StoreInfoClickListener(this, 2));
        secondaryLinkView.setOnClickListener(new StoreInfoClickListener(this, 3));

        // One mode-0 watcher is shared by all eleven store fields; product rows get their own
        // mode-1 watcher in addProductRow.
        StoreInfoTextWatcher watcher = new StoreInfoTextWatcher(this, 0);
        EditText[] fields = {
                storeNameInput, brandNameInput, addressInput, businessHoursInput,
                validityInput, reservationInput, refundInput, positioningInput,
                sellingPointInput, styleReferenceInput, notesInput
        };
        for (EditText field : fields) {
            field.addTextChangedListener(watcher);
        }

        // With configuration missing, only the error status is shown and no load starts.
        if (account == null || !account.isReady()
                || authManager.getToken().isEmpty() || backendUrl.isEmpty()) {
            showStatus(getString(R.string.store_info_config_missing), true);
            return;
        }

        // Link-import path: the contact QR cache for this backend is loaded in the background if
        // it has no entry, then the import runs.
        if (liveSlotId.isEmpty() && !linkImportId.isEmpty()) {
            String url = backendUrl;
            if (ContactQrCache.findEntry(url) == null) {
                ContactQrCache.loadAsync(this, url, null);
            }
            importFromLink();
            return;
        }
        if (liveSlotId.isEmpty()) {
            // 没有直播场次时只显示空表单。
            populateForm(new MerchantProfile());
            return;
        }
        // Draft cache scoped by backend URL, username and account method, with one page entry per
        // slot.
        draftRepository = DraftRecoveryStore.getInstance(this);
        draftKey = new MessageText(backendUrl, authManager.getUsername(), (String) account.method);
        // 进入页先尝试渲染本地缓存的草稿，随后从服务器刷新。
        DistributorInfo cached = draftRepository.readCache(draftKey,
                DraftRecoveryStore.pageCacheKey("knowledge.current-draft.v2", liveSlotId));
        if (cached != null) {
            try {
                // A cache hit is rendered at once through applyLoadResult, which also sets
                // draftId.
                applyLoadResult(ApiClient3.parseStoreInfo(new JSONObject(cached.key)));
            } catch (JSONException ignored) {
                // Unparsable cached JSON is evicted so the next start does not fail on it again.
                draftRepository.evictEntry(draftKey,
                        DraftRecoveryStore.pageCacheKey("knowledge.current-draft.v2", liveSlotId));
                productSelector.reset();
            }
        } else {
            productSelector.reset();
        }
        // Runs on both cache hit and miss; after a hit draftId is set, so the refresh runs without
        // locking the form.
        autoSave();
    }

    @Override
    public final void onDestroy() {
        // Incrementing here makes every earlier request id stale.
        requestCounter++;
        ActivityHelper.shutdownClient(apiService);
        if (executor != null) {
            // shutdownNow interrupts a running task and drops queued ones; nulling the field turns
            // autoSave, importFromLink and submitStoreInfo into no-ops.
            executor.shutdownNow();
            executor = null;
        }
        super.onDestroy();
    }

    public final void addProductRow(ProductEntry product) {
        // Inflated without attaching; the row is added to the end of the container below, after
        // its fields are set.
        View row = LayoutInflater.from(this).inflate(
                R.layout.item_store_product_input, productListContainer, false);
        // The tag carries the product key that collectForm and bindProductRow read back.
        row.setTag(product.key);
        // The previous populating value is restored afterwards, so a call from inside populateForm
        // keeps it true.
        boolean wasPopulating = populating;
        populating = true;
        ((EditText) row.findViewById(R.id.etProductName)).setText(product.name);
        ((EditText) row.findViewById(R.id.etProductListPrice)).setText(product.listPriceText);
        ((EditText) row.findViewById(R.id.etProductPrice)).setText(product.priceText);
        // Both price fields are limited to three lines.
        ActivityHelper.setMaxLines(row.findViewById(R.id.etProductListPrice), 3);
        ActivityHelper.setMaxLines(row.findViewById(R.id.etProductPrice), 3);
        ((EditText) row.findViewById(R.id.etProductContents)).setText(product.contents);
        ((EditText) row.findViewById(R.id.etProductRestriction)).setText(product.restriction);
        // Badges and hints are bound before watchers exist, from the current draftStatus.
        bindProductRow(row);
        populating = wasPopulating;
        // Watchers are attached only after the initial setText calls, so filling the row does not
        // trigger them.
        StoreInfoTextWatcher watcher = new StoreInfoTextWatcher(this, 1);
        for (int id : productFieldIds) {
            ((EditText) row.findViewById(id)).addTextChangedListener(watcher);
        }
        row.findViewById(R.id.btnRemoveProduct).setOnClickListener(new ActionClickListener4(this, 26, row));
        productRows.add(row);
        productListContainer.addView(row);
        renumberProductRows();
        // The current lock is applied here because setFieldsEnabled only reaches rows present at
        // its call.
        boolean editable = !isLive && !saving;
        for (int id : productFieldIds) {
            row.findViewById(id).setEnabled(editable);
        }
        row.findViewById(R.id.btnRemoveProduct).setEnabled(editable);
    }

    public final void applyLoadResult(RequestConfig draft) {
        // draftStatus is set before populateForm so the rebuilt rows and warnings see the new
        // import data.
        DraftRecoveryStore importState = draft.owner;
        LiveSlot slot = draft.kind;
        draftStatus = importState == null ? null : (ImmutableLists) importState.secondary;
        draftId = draft.payload;
        // A freshly loaded draft clears any pending-save marker.
        hasPendingSave = false;
        draftRevision = draft.status;
        listOnly = slot.listOnly;
        // A live slot turns isLive on; a non-live slot leaves the earlier value in place.
        if (slot.isLive()) {
            isLive = true;
        }
        ReadOnlyList products = draft.source;
        // A draft without a product source gives an empty list, which populateForm turns into one
        // blank row.
        List list = products == null ? new ArrayList<>() : products.items;
        populateForm(MerchantProfile.fromItems(slot.title, draft.message, list));
    }

    // 按导入结果里同 key 商品的标记，显示该商品行的待确认提示。
    public final void bindProductRow(View row) {
        String key = row.getTag() == null ? "" : String.valueOf(row.getTag());
        ImmutableLists warnings = draftStatus;
        ContentPayload product = null;
        if (warnings != null) {
            // The first import item whose name equals the row key is used; a row with no match, or
            // no import data, gets FlagSet2.EMPTY.
            for (ContentPayload item : (List<ContentPayload>) warnings.primaryList) {
                if (item.name.equals(key)) {
                    product = item;
                    break;
                }
            }
        }
        FlagSet2 needs;
        if (product != null) {
            List<String> flags = product.items;
            // price_missing takes precedence: price_check only counts when price_missing is
            // absent, so flags ["price_check","price_missing"] give the price-missing state only.
            boolean priceMissing = flags.contains("price_missing");
            ArrayList<Integer> textsList = new ArrayList<>();
            for (String flag : flags) {
                int resId;
                // A null flag is treated as ""; unknown flags add no text, and each known flag's
                // text is added once, in flag order.
                switch (flag == null ? "" : flag) {
                    case "from_image":
                        resId = R.string.agent_import_needs_from_image;
                        break;
                    case "list_only":
                        resId = R.string.agent_import_needs_list_only;
                        break;
                    case "maybe_incomplete":
                        resId = R.string.agent_import_needs_maybe_incomplete;
                        break;
                    case "title_unverified":
                        resId = R.string.agent_import_needs_title_unverified;
                        break;
                    default:
                        resId = 0;
                        break;
                }
                if (resId != 0 && !textsList.contains(resId)) {
                    textsList.add(resId);
                }
            }
            // The four booleans come from the flags and from whether the import summary has text;
            // the bindings below read them back through FlagSet2's fields.
            needs = new FlagSet2(
                    flags.contains("price_check") && !priceMissing,
                    priceMissing,
                    flags.contains("number_check"),
                    !product.summary.trim().isEmpty(),
                    textsList);
        } else {
            needs = FlagSet2.EMPTY;
        }
        ClickHandler toggle = new ClickHandler(this, key, row, 9);
        Context context = row.getContext();
        TextView number = row.findViewById(R.id.productCountBadge);
        number.setVisibility(needs.showAvatar ? View.VISIBLE : View.GONE);
        // The toggle handler for this key and row is attached only when the badge is shown, and
        // cleared otherwise.
        number.setOnClickListener(needs.showAvatar ? toggle : null);
        row.findViewById(R.id.productPriceCheckBadge).setVisibility(needs.showBadge ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.productNumberCheckBadge).setVisibility(needs.showCount ? View.VISIBLE : View.GONE);
        ((EditText) row.findViewById(R.id.etProductPrice)).setHint(needs.showTitle
                ? R.string.store_info_product_price_needed_hint
                : R.string.store_info_product_price_hint);
        TextView needsText = row.findViewById(R.id.flagNeedsChoices);
        // Rows with no need texts hide the line and stop here.
        if (needs.items.isEmpty()) {
            needsText.setVisibility(View.GONE);
            return;
        }
        // Need texts are joined with newlines in the order collected.
        StringBuilder description = new StringBuilder();
        for (int resId : (List<Integer>) needs.items) {
            if (description.length() > 0) {
                description.append('\n');
            }
            description.append(context.getString(resId));
        }
        needsText.setVisibility(View.VISIBLE);
        needsText.setText(description);
    }

    public final void updateWarnings() {
        View warning = findViewById(R.id.importListWarning);
        ImmutableLists warnings = draftStatus;
        Context context = warning.getContext();
        TextView head = warning.findViewById(R.id.importListHead);
        if (head != null) {
            // The head reads as a generic draft hint when no import data exists, and as the import
            // warning head otherwise.
            head.setText(context.getText(warnings == null
                    ? R.string.draft_group_import_hint
                    : R.string.store_import_warning_head));
        }
        ArrayList<String> lines = new ArrayList<>();
        // A review line with the count of secondary items, and a mismatch line when tertiaryList
        // contains store_mismatch.
        if (warnings != null && !warnings.secondaryList.isEmpty()) {
            lines.add(context.getString(R.string.store_import_review_summary,
                    warnings.secondaryList.size()));
        }
        if (warnings != null && warnings.tertiaryList.contains("store_mismatch")) {
            lines.add(context.getString(R.string.store_import_mismatch));
        }
        View text = warning.findViewById(R.id.importListText);
        if (text != null) {
            // The text block is hidden when there are no lines, but the subtitle is still set, to
            // "" in that case.
            text.setVisibility(lines.isEmpty() ? View.GONE : View.VISIBLE);
            ((TextView) warning.findViewById(R.id.importListSubtitle))
                    .setText(String.join("\n", lines));
        }
        View needs = warning.findViewById(R.id.importNeeds);
        ViewUtils.bindChoiceList(needs, warnings);
        View proposal = findViewById(R.id.listProposal);
        ImmutableLists proposalWarnings = draftStatus;
        // The proposal shows when there are secondary items or any primary item is flagged
        // list_only.
        boolean visible = false;
        if (proposalWarnings != null) {
            if (!proposalWarnings.secondaryList.isEmpty()) {
                visible = true;
            } else {
                for (ContentPayload item : (List<ContentPayload>) proposalWarnings.primaryList) {
                    if (item.items.contains("list_only")) {
                        visible = true;
                        break;
                    }
                }
            }
        }
        String listCheckApi = backendUrl;
        // Each view lookup is null-checked, so absent views are skipped; each call replaces the
        // send listener, passing it backendUrl.
        if (proposal != null) {
            proposal.setVisibility(visible ? View.VISIBLE : View.GONE);
            View sendList = proposal.findViewById(R.id.sendList);
            if (sendList != null) {
                sendList.setOnClickListener(new ActionClickListener4(
                        this, 19, listCheckApi));
            }
        }
    }

}
