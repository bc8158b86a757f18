/*
 * Click listener for the live slots screen. The action number fixed at construction selects what a
 * tap does. The choices are opening the AI script, slot setup or paste import screens, starting a
 * new slot, or sending the task to the background. The rest show the selected slot, refresh, or
 * act on the current link import. Each branch reads the host fragment's state at click time rather
 * than keeping copies. Actions 0 and 10, and any number without its own case, all open the AI
 * script.
 */
package app.live;

import app.util.EnumOrdinals;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.dispatch.DispatchRunnable;

import com.obtaza.ailive.LinkImportPickActivity;
import com.obtaza.ailive.LiveSlotNewActivity;
import com.obtaza.ailive.R;

import java.util.Iterator;
import java.util.List;

public final class LiveSlotClickListener2
        implements android.view.View.OnClickListener {

    public final int action;
    public final LiveSlotsFragment host;

    public LiveSlotClickListener2(LiveSlotsFragment host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                LiveSlotsFragment host = this.host;
                ActivityHelper.openAiScript(host.requireContext(), host.liveId);
                return;
            }
            case 1: {
                LiveSlotsFragment host = this.host;
                // Actions 1 and 2 open the same setup screen and differ only in the mode string
                // passed.
                ActivityHelper.openSlotSetup(host.requireContext(), host.liveId, "store_product");
                return;
            }
            case 2: {
                LiveSlotsFragment host = this.host;
                ActivityHelper.openSlotSetup(host.requireContext(), host.liveId, "pasted_script");
                return;
            }
            case 3: {
                LiveSlotsFragment host = this.host;
                Context context = host.requireContext();
                // The fragment's liveId is sent as the backend URL extra of the new slot screen.
                String backendUrl = host.liveId;
                context.startActivity(new Intent(context, LiveSlotNewActivity.class)
                        .putExtra("liveSlotNewBackendUrl", backendUrl));
                return;
            }
            case 4: {
                LiveSlotsFragment host = this.host;
                // When actions are not allowed, the app stays in front and a short toast explains
                // the lock; 0 is Toast.LENGTH_SHORT.
                if (host.isActionAllowed()) {
                    host.requireActivity().moveTaskToBack(true);
                } else {
                    Toast.makeText(host.requireContext(), R.string.toast_live_unplugged_action_locked, 0).show();
                }
                return;
            }
            case 5: {
                LiveSlotsFragment host = this.host;
                DecodedSlotsPayload pageState = host.pageState;
                LiveSlot slot = null;
                // Finds the slot in the page's slot list whose id equals the current candidate's
                // status value. If the page state, the candidate, that value or a match is
                // missing, nothing opens.
                if (pageState != null) {
                    CandidateStatus candidate = (CandidateStatus) pageState.current;
                    if (candidate != null) {
                        String selectedId = candidate.status;
                        if (selectedId != null) {
                            Iterator iterator = ((List) pageState.slots).iterator();
                            while (iterator.hasNext()) {
                                LiveSlot item = (LiveSlot) iterator.next();
                                if (item.id.equals(selectedId)) {
                                    slot = item;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (slot != null) {
                    host.showSlotDialog(slot);
                }
                return;
            }
            case 6:
                this.host.requestSlotRefresh();
                return;
            case 7: {
                LiveSlotsFragment host = this.host;
                ActivityHelper.openLinkImportPaste(host.requireContext(), host.liveId);
                return;
            }
            case 8: {
                LiveSlotsFragment host = this.host;
                DecodedSlotsPayload pageState = host.pageState;
                OrganizeStatus progress = null;
                OrganizeProgress linkImport;
                if (pageState == null) {
                    linkImport = null;
                } else {
                    linkImport = (OrganizeProgress) pageState.importState;
                }
                if (linkImport != null) {
                    // organizeStatus is called with -1 as its last argument. Without a link
                    // import, progress stays null and the tap does nothing.
                    progress = ActivityHelper.organizeStatus(host.requireContext(), linkImport, -1);
                }
                // Nothing opens while an import action runs. Ordinal 1 (ready) opens the store info of
                // the import, 2 (failed) retries it, 3 opens the pick screen, and any other value
                // opens the progress screen.
                if (progress != null && !host.refreshRunning) {
                    int ordinal = EnumOrdinals.ordinal(progress.kind);
                    if (ordinal != 1) {
                        if (ordinal != 2) {
                            if (ordinal != 3) {
                                ActivityHelper.openLinkImportProgress(host.requireContext(), host.liveId, linkImport.id);
                            } else {
                                Context context = host.requireContext();
                                String backendUrl = host.liveId;
                                String importId = linkImport.id;
                                context.startActivity(new Intent(context, LinkImportPickActivity.class)
                                        .putExtra("linkImportPickBackendUrl", backendUrl)
                                        .putExtra("linkImportPickImportId", importId));
                            }
                        } else {
                            host.requestSync(linkImport.id, true);
                        }
                    } else {
                        ActivityHelper.openStoreInfoForImport(host.requireContext(), host.liveId, linkImport.id);
                    }
                }
                return;
            }
            case 9: {
                LiveSlotsFragment host = this.host;
                DecodedSlotsPayload pageState = host.pageState;
                OrganizeProgress linkImport;
                if (pageState == null) {
                    linkImport = null;
                } else {
                    linkImport = (OrganizeProgress) pageState.importState;
                }
                // sheetDialog guards against a second sheet while one is open. The DismissClearer
                // attached with kind 4 receives the same dialog object.
                if (linkImport != null && !host.refreshRunning && host.sheetDialog == null) {
                    // The sheet's action is a DispatchRunnable with kind 28, holding the host and
                    // the current import.
                    Dialog dialog = ViewUtils.showActionSheet(host.requireContext(),
                            new DispatchRunnable(host, 28, linkImport));
                    host.sheetDialog = dialog;
                    dialog.setOnDismissListener(new DismissClearer(host, dialog, 4));
                }
                return;
            }
            case 10: {
                LiveSlotsFragment host = this.host;
                ActivityHelper.openAiScript(host.requireContext(), host.liveId);
                return;
            }
            default: {
                LiveSlotsFragment host = this.host;
                ActivityHelper.openAiScript(host.requireContext(), host.liveId);
                return;
            }
        }
    }
}
