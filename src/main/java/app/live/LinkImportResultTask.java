/*
 * Shows the outcome of a failed link-import request in LinkImportPasteActivity. Both modes drop
 * the result when its generation no longer matches the activity's requestId or the activity is
 * finishing. Otherwise they clear the pasting flag and, unless reason is 3, turn the ApiException2
 * code into a message passed to showMessage. Mode 0 picks among three texts; any other mode maps
 * more codes, also clears allSelected, and may hand off to an import that is already in progress.
 */
package app.live;

import android.widget.Toast;

import com.obtaza.ailive.LinkImportPasteActivity;
import com.obtaza.ailive.R;

public final class LinkImportResultTask implements Runnable {

    public final int mode;
    public final LinkImportPasteActivity activity;
    public final int generation;
    public final int reason;
    public final ApiException2 result;

    public LinkImportResultTask(LinkImportPasteActivity activity, int generation, int reason, ApiException2 result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.generation = generation;
        this.reason = reason;
        this.result = result;
    }

    @Override
    public void run() {
        int maxLinks;
        LinkImportPasteActivity activity = this.activity;
        ApiException2 result = this.result;
        int reason = this.reason;
        int generation = this.generation;

        int reasonCode = 0;
        String errorCode;
        switch (this.mode) {
            case 0:
                errorCode = result.code;
                // Results of an older request are ignored
                if (generation == activity.requestId && !activity.isFinishing()) {
                    activity.pasting = false;
                    // Reason 3 (a login redirect is under way) only redraws, with no message.
                    if (reason == 3) {
                        activity.refreshViews();
                    } else {
                        // NETWORK_ERROR and LINK_IMPORT_DISABLED get their own texts; every other
                        // code, LINK_IMPORT_DAILY_LIMIT included, gets the unavailable text.
                        String string = errorCode.equals("NETWORK_ERROR") ? activity.getString(R.string.live_import_send_network) : errorCode.equals("LINK_IMPORT_DISABLED") ? activity.getString(R.string.live_import_send_disabled) : activity.getString(R.string.live_import_send_unavailable);
                        // Only the daily limit and disabled codes mark the message as persistent.
                        boolean persistent = errorCode.equals("LINK_IMPORT_DAILY_LIMIT") || errorCode.equals("LINK_IMPORT_DISABLED");
                        activity.showMessage(string, persistent);
                    }
                }
                break;
            default:
                errorCode = result.code;
                if (generation == activity.requestId && !activity.isFinishing()) {
                    activity.pasting = false;
                    // Unlike mode 0, this branch also clears allSelected.
                    activity.allSelected = false;
                    if (reason == 3) {
                        activity.refreshViews();
                    } else {
                        String response = result.getBodyString("importId");
                        // The hand-off path needs both LINK_IMPORT_IN_PROGRESS and a non-empty
                        // importId in the body; the in-progress code without an id falls through
                        // to the default message below.
                        if (!errorCode.equals("LINK_IMPORT_IN_PROGRESS") || response.isEmpty()) {
                            // The list capacity is the fallback for the link limit shown with
                            // TOO_MANY_LINKS.
                            maxLinks = activity.linkList.capacity;
                            switch (errorCode) {
                                case "LINK_IMPORT_DAILY_LIMIT": reasonCode = 1; break;
                                case "TOO_MANY_LINKS": reasonCode = 2; break;
                                case "NO_DOUYIN_LINK": reasonCode = 3; break;
                                case "LINK_IMPORT_DISABLED": reasonCode = 4; break;
                                default: reasonCode = -1; break;
                            }
                            String message = switch (reasonCode) {
                                case 1 -> activity.getString(R.string.live_import_send_daily_limit);
                                case 2 -> {
                                    String configuredMax = result.getBodyString("maxLinks");
                                    int m = maxLinks;
                                    try {
                                        // A body maxLinks that parses to a positive int replaces
                                        // the capacity; for example "20" shows 20, while "0" or
                                        // "abc" keeps the capacity.
                                        int value = Integer.parseInt(configuredMax.trim());
                                        if (value > 0) m = value;
                                    } catch (NumberFormatException ignored) {}
                                    yield activity.getString(R.string.live_import_send_too_many, m);
                                }
                                case 3 -> activity.getString(R.string.live_import_list_no_douyin_link);
                                case 4 -> activity.getString(R.string.live_import_send_disabled);
                                // Codes not listed above, LINK_IMPORT_IN_PROGRESS without an id
                                // among them, get their text from
                                // LiveHelpers.networkOrGenericError.
                                default -> LiveHelpers.networkOrGenericError(activity, result);
                            };
                            boolean persistent2 = errorCode.equals("LINK_IMPORT_DAILY_LIMIT") || errorCode.equals("LINK_IMPORT_DISABLED");
                            activity.showMessage(message, persistent2);
                        } else {
                            // Opens the progress screen for the running import by its importId and
                            // closes this activity instead of showing an error.
                            Toast.makeText(activity, R.string.live_import_send_in_progress, Toast.LENGTH_LONG).show();
                            ActivityHelper.openLinkImportProgress(activity, activity.backendUrl, response);
                            activity.finish();
                        }
                    }
                }
                break;
        }
    }
}
