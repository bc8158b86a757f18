package app.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.live.AccountInfo2;
import app.live.ApiException4;
import app.live.Cancellable;
import app.live.CloneVoice;
import app.live.ContactQrCache;
import app.live.DistributorApi;
import app.live.DistributorInfo;
import app.live.EventListener;
import app.live.InsetsUtils;
import app.live.KeyValuePair;
import app.live.LiveHelpers;
import app.live.LiveSessionApi;
import app.live.LiveStatusFragment;
import app.live.RequestExecutor;
import app.live.SessionRecord;
import app.live.ViewBinder;

import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.LinkImportProgressActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.VoiceSelectionActivity;

import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * The app's small callbacks that capture one value, owner; kind selects which one this is. Kinds
 * 5, 9 and 11 only carry their owner to the code that reads it.
 */
public final class RowCallback
        implements RequestExecutor, Cancellable, ViewBinder, EventListener, OnApplyWindowInsetsListener {
    public final int kind;
    public final Object owner;

    public RowCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Kind 3 loads the next page of ended sessions before the cursor held in owner. Kind 2 resets
     * the password of the customer held in owner and returns its login name and new password.
     */
    @Override
    public Object execute(DistributorApi api, String backendUrl, String token) throws ApiException4 {
        if (kind == 2) {
            String path = "api/distributor/customers/" + DistributorApi.validatePathSegment(((AccountInfo2) owner).merchantId) + "/password-reset";
            JSONObject data = api.execute(DistributorApi.buildPostRequest(LiveHelpers.resolveBackendUrl(backendUrl, path), token, null, new JSONObject()));
            return new KeyValuePair(DistributorApi.optNullableString(data, "username"), DistributorApi.optNullableString(data, "password"));
        }
        return api.fetchLiveSessions(backendUrl, token, "ended", (String) owner);
    }

    /** Kind 8 cancels the scheduled future held in owner. */
    @Override
    public void cancel() {
        ((Future) owner).cancel(false);
    }

    /**
     * Kind 12 binds a voice row of the VoiceSelectionActivity held in owner. Kind 10 binds a
     * session row of the stats screen: live room, start and end time (Asia/Shanghai), duration and
     * status.
     */
    @Override
    public void bind(View view, Object item) {
        if (kind == 12) {
            ((VoiceSelectionActivity) owner).bindVoiceRow(view, (CloneVoice) item);
        } else if (kind == 10) {
            SessionRecord session = (SessionRecord) item;
            Context context = (Context) owner;
            String title = session.liveSlotTitle == null ? "" : session.liveSlotTitle.trim();
            ((TextView) view.findViewById(R.id.session_row_title)).setText(
                    title.isEmpty() ? context.getString(R.string.stats_session_untitled) : title);
            ((TextView) view.findViewById(R.id.session_row_time)).setText(context.getString(R.string.stats_session_time_range,
                    LiveSessionApi.formatTime(session.startedAt), LiveSessionApi.formatTime(session.endedAt)));
            ((TextView) view.findViewById(R.id.session_row_duration)).setText(
                    LiveHelpers.formatHms(session.durationSeconds));
            ((TextView) view.findViewById(R.id.session_row_status)).setText(session.statusLabel);
        }
    }

    /**
     * Kind 4 redraws the LiveStatusFragment held in owner, so its contact action shows; kinds 1
     * and 6 show the loaded contact of the screen held in owner (AiScriptActivity or
     * LinkImportProgressActivity).
     */
    @Override
    public void onEvent(DistributorInfo info) {
        if (kind == 4) {
            ((LiveStatusFragment) owner).renderUi();
            return;
        }
        String backendUrl = kind == 1
                ? ((AiScriptActivity) owner).backendUrl
                : ((LinkImportProgressActivity) owner).backendUrl;
        ContactQrCache.showContactDialog((Activity) owner, backendUrl, info, null);
    }

    /** Kind 13 pads the root held in owner for the toolbar inset. */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        InsetsUtils.applyPaddingForInsets((ViewGroup) owner, insets);
        return insets;
    }
}
