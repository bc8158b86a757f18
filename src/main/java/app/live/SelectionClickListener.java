/*
 * Handles taps on selectable rows for two screens, with mode choosing which. Mode 0 toggles a
 * broadcast setting at the tapped index through the activity's InteractionSession. Any other mode
 * changes the voice tab selected in a VoiceSelectionActivity. In both cases target is cast to that
 * screen's type, so it must match the mode, and position is the tapped index.
 */
package app.live;

import android.view.View;
import android.widget.TextView;

import app.dispatch.DispatchRunnable;

import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.VoiceSelectionActivity;

import java.util.concurrent.RejectedExecutionException;

public final class SelectionClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final int position;

    public SelectionClickListener(Object target, int position, int mode) {
        this.mode = mode;
        this.target = target;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                BroadcastConfigResultHandler handler = (BroadcastConfigResultHandler) this.target;
                int index = this.position;
                BroadcastConfigActivity activity = handler.activity;
                if (activity.busy) {
                } else {
                    InteractionSession session = activity.interactionSession;
                    // Continues only while the settings are enabled and no disabled notice has
                    // come.
                    if (!session.enabled || session.disabledNotified) {
                    } else if (session.liveLocked || session.closed || session.ready || session.stopped) {
                    } else {
                        // The requested value is the opposite of the current one: tapping an
                        // enabled index asks to turn it off.
                        boolean replay = !session.state.isEnabled(index);
                        // The state before the first request of a queued run is saved in
                        // defaultState; later taps in the same run leave that snapshot alone.
                        if (session.pendingQueue.isEmpty()) {
                            session.defaultState = session.state;
                        }
                        session.requestCount++;
                        StatusInfo request = new StatusInfo(index, session.requestCount, replay);
                        session.pendingQueue.addLast(request);
                        // The new value is applied to state right away, before the request is
                        // sent.
                        session.state = session.state.with(index, replay);
                        session.relogin = false;
                        synchronized (session.lock) {
                            session.inFlight++;
                        }
                        session.refreshHost();
                        try {
                            session.executor.execute(new DispatchRunnable(session, 22, request));
                        } catch (RejectedExecutionException e) {
                            // If the executor refuses the runnable, releaseSlot is called in its
                            // place.
                            session.releaseSlot();
                        }
                    }
                }
                return;
            default:
                VoiceSelectionActivity voiceSelectionActivity = (VoiceSelectionActivity) this.target;
                int index2 = this.position;
                int i = VoiceSelectionActivity.DEFAULT_VALUE;
                // Position -1 stands for the clone tab. The block runs only when the tap changes
                // the selection; for example, tapping preset 2 while preset 2 is shown does
                // nothing.
                boolean isClone = index2 == -1;
                if (isClone != voiceSelectionActivity.showCloneSelected ||
                        (!isClone && index2 != voiceSelectionActivity.selectedPresetIndex)) {
                    voiceSelectionActivity.showCloneSelected = isClone;
                    // An out-of-range preset index clears the clone choice but leaves
                    // selectedPresetIndex and the preset list as they were.
                    if (!isClone && index2 >= 0 && index2 < voiceSelectionActivity.presets.size()) {
                        voiceSelectionActivity.selectedPresetIndex = index2;
                        voiceSelectionActivity.renderPresets();
                        voiceSelectionActivity.setRowsEnabled(voiceSelectionActivity.presetList,
                                !voiceSelectionActivity.busy && voiceSelectionActivity.canManage);
                    }
                    int index3 = 0;
                    while (index3 < voiceSelectionActivity.voiceListContainer.getChildCount()) {
                        TextView textView =
                                (TextView) voiceSelectionActivity.voiceListContainer.getChildAt(index3);
                        // The last child is the clone tab only when cloneVoices is non-empty. With
                        // three children and clone voices, children 0 and 1 are presets and child
                        // 2 is the clone tab. Without clone voices all three are presets, and a
                        // clone selection highlights none of them.
                        boolean isClonePosition =
                                index3 == voiceSelectionActivity.voiceListContainer.getChildCount() -
                                        1 && !voiceSelectionActivity.cloneVoices.isEmpty();
                        boolean selected = voiceSelectionActivity.showCloneSelected
                                ? isClonePosition
                                : !isClonePosition && index3 == voiceSelectionActivity.selectedPresetIndex;
                        TabStyles.applyTabStyle(textView, selected);
                        index3++;
                    }
                    voiceSelectionActivity.updateTabVisibility();
                }
                return;
        }
    }
}
