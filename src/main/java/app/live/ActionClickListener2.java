/*
 * Turns a click on the live status screen into one of thirteen numbered actions, and any other
 * index opens the AI script; the listener holds only the action index and the LiveStatusFragment
 * it reads. Most actions read the fragment's state through resolveState().code, its userId,
 * platform, slots and settlementDisplay. They then start an activity, switch the MainActivity
 * bottom navigation tab, or send an intent to AssistantForegroundService. Case 12 carries out the
 * status card's own action: it rebuilds the display model for the current state and branches on
 * its action mode.
 */
package app.live;

import app.util.EnumOrdinals;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.GoLiveGuideActivity;
import com.obtaza.ailive.IgnoreListActivity;
import com.obtaza.ailive.LiveSlotNewActivity;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.StatsReportActivity;
import com.obtaza.ailive.VoiceCloneActivity;


import java.util.Iterator;
import java.util.List;

/**
 * Click handler for the live status screen; the action index picks what a click does.
 */
public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Chosen at construction; values 0 through 12 select a case in onClick and any other value
     * falls to the default branch.
     */
    public final int action;
    public final LiveStatusFragment host;

    public ActionClickListener2(LiveStatusFragment hostFragment, int actionType) {
        this.action = actionType;
        this.host = hostFragment;
    }

    @Override
    public final void onClick(View view) {
      switch (this.action) {
        case 0:
          host.startActivity(new Intent(host.requireContext(), GoLiveGuideActivity.class));
          return;
        case 1: {
          // A state code other than 1 passes "picker" as the third argument; code 1 passes null.
          boolean firstRun = host.resolveState().code != 1;
          host.startActivity(IgnoreListActivity.createIntent(host.requireContext(), host.platform, firstRun ? "picker" : null, host.userId));
          return;
        }
        case 2: {
          String usageRangeKey;
          // Settlement state 3 skips the date math and asks for the full range.
          if (host.settlementDisplay.state == 3) {
            usageRangeKey = "all";
          } else {
            UsageQuota usageQuotaInfo = host.settlementDisplay.info;
            long usageStartTimeMs = usageQuotaInfo.startedAtMs;
            long usageEndTimeMs = usageQuotaInfo.endedAtMs;
            long currentTimeMs = System.currentTimeMillis();
            // A missing start time (zero or negative) falls back to the end time; if both are
            // missing the range is "all".
            if (usageStartTimeMs <= 0) {
                usageStartTimeMs = usageEndTimeMs;
            }
            // Worked example: a start in the same shifted day gives a difference of 0 and "today",
            // 3 days back gives "7d", and 7 or more days back gives "all"; a start in the future
            // gives a negative difference and also "today".
            if (usageStartTimeMs > 0) {
              // whole calendar days elapsed, counted in UTC+8
              usageRangeKey = Math.floorDiv(currentTimeMs + 28800000L, 86400000L) - Math.floorDiv(usageStartTimeMs + 28800000L, 86400000L) <= 0 ? "today" : Math.floorDiv(currentTimeMs + 28800000L, 86400000L) - Math.floorDiv(usageStartTimeMs + 28800000L, 86400000L) > 6 ? "all" : "7d";
            } else {
              usageRangeKey = "all";
            }
          }
          // Both branches use the same extra key as case 11, which always asks for "7d".
          Intent statsIntent = new Intent(host.requireContext(), StatsReportActivity.class);
          statsIntent.putExtra("com.obtaza.ailive.extra.STATS_RANGE", usageRangeKey);
          host.startActivity(statsIntent);
          return;
        }
        case 3:
          // Clears the probe flags only when a flagged probe is idle and the live state is not
          // running; the pending timeout is cancelled before the flags are cleared and the UI is
          // redrawn.
          if (host.probeFlagged && !host.probeRunning && !host.resolveState().isRunning()) {
            host.cancelProbeTimeout();
            host.probeAttempted = false;
            host.probeFlagged = false;
            host.renderUi();
          }
          return;
        case 4:
          // Skips the dialog when the fragment is detached, since requireActivity would throw
          // then.
          if (host.getActivity() != null) {
            String userId = host.userId;
            ContactQrCache.showContactDialog(host.requireActivity(), userId, ContactQrCache.findEntry(userId), null);
          }
          return;
        case 5:
          // connectivityChecked is cleared before the reload so the manual refresh starts from scratch.
          host.connectivityChecked = false;
          host.resetIfAccountChanged();
          host.refreshData();
          host.renderUi();
          return;
        case 6: {
          // States 2 and 3 send the pause action to the service; state 4 moves the task to the
          // background and sends the service's start intent; any other state does nothing.
          int liveStatus = host.resolveState().code;
          if (liveStatus != 3 && liveStatus != 2) {
            if (liveStatus == 4) {
              host.requireActivity().moveTaskToBack(true);
              Intent requestIntent = AssistantForegroundService.startIntent(host.requireContext());
              Context context = host.getContext();
              if (context != null) {
                // A RuntimeException from startService, such as the platform refusing a background
                // service start, is swallowed so the click cannot crash the screen.
                try {
                  context.startService(requestIntent);
                } catch (RuntimeException ignored) {
                }
              }
            }
          } else {
            Intent intent = new Intent(host.requireContext(), AssistantForegroundService.class).setAction("com.obtaza.ailive.action.PAUSE_PLAYBACK");
            Context context = host.getContext();
            if (context != null) {
              try {
                context.startService(intent);
              } catch (RuntimeException ignored) {

              }
            }
          }

          return;
        }
        case 7: {
          int speakingState = host.resolveState().code;
          // Unlike case 6, states 2, 3 and 4 all take the start path: the app is hidden and the
          // start intent is sent.
          if (speakingState == 3 || speakingState == 2 || speakingState == 4) {
            host.requireActivity().moveTaskToBack(true);
            Intent intent = AssistantForegroundService.startIntent(host.requireContext());
            Context context = host.getContext();
            if (context != null) {
              try {
                context.startService(intent);
              } catch (RuntimeException ignored) {
              }
            }
          }
          return;
        }
        case 8:
          // The user id is passed under the "voiceCloneBackendUrl" extra; case 9 does the same for
          // LiveSlotNewActivity under its own key.
          host.startActivity(new Intent(host.requireContext(), VoiceCloneActivity.class).putExtra("voiceCloneBackendUrl", host.userId));
          return;
        case 9: {
          Context context = host.requireContext();
          String userId = host.userId;
          Intent appIntent = new Intent(context, LiveSlotNewActivity.class);
          appIntent.putExtra("liveSlotNewBackendUrl", userId);
          context.startActivity(appIntent);
          return;
        }
        case 10: {
          // The cast requires the fragment to be hosted by MainActivity; a null bottomNavigation
          // leaves the tab unchanged.
          var bottomNavigation = ((MainActivity) host.requireActivity()).bottomNavigation;
          if (bottomNavigation != null) {
            bottomNavigation.setSelectedItemId(R.id.nav_voice);
          }
          return;
        }
        case 11: {
          Intent statsIntent1 = new Intent(host.requireContext(), StatsReportActivity.class);
          statsIntent1.putExtra("com.obtaza.ailive.extra.STATS_RANGE", "7d");
          host.startActivity(statsIntent1);
          return;
        }
        case 12: {
          // Rebuilds the card model for the state at click time, so the action matches the current
          // state rather than an earlier render.
          StatusCardModel slotSpec = host.buildDisplayModel(host.resolveState().code);
          // No action text, or the action kind 1 (none), makes this click do nothing.
          if (slotSpec.actionRes != 0) {
            int state = slotSpec.actionMode;
            if (state != 1) {
              switch (EnumOrdinals.ordinal(state)) {
                case 1: {
                  // slotState becomes 1 for a null or empty slot list, 2 when no slot is playable,
                  // 3 when exactly one is, and stays 4 for two or more; its ordinal decides
                  // between opening the slots tab and starting a slot directly.
                  int slotState = 4;
                  List<LiveSlot> slots = host.slots;
                  if (slots != null && !slots.isEmpty()) {
                    int playableCount = ViewUtils.countPlayable(slots);
                    if (playableCount == 0) {
                      slotState = 2;
                    } else if (playableCount == 1) {
                      slotState = 3;
                    }
                  } else {
                    slotState = 1;
                  }
                  if (EnumOrdinals.ordinal(slotState) != 2) {
                    var bottomNavigation1 = ((MainActivity) host.requireActivity()).bottomNavigation;
                    if (bottomNavigation1 != null) {
                      bottomNavigation1.setSelectedItemId(R.id.nav_slots);
                    }
                    break;
                  }
                  FragmentActivity blueDot = host.requireActivity();
                  LiveSlot liveSlotEntry = null;
                  List<LiveSlot> slotList = host.slots;
                  if (slotList != null) {
                    Iterator<LiveSlot> iterator2 = slotList.iterator();
                    LiveSlot firstPlayable = null;
                    // only a single playable slot is started directly
                    while (true) {
                      if (!iterator2.hasNext()) {
                        liveSlotEntry = firstPlayable;
                        break;
                      }
                      LiveSlot playableSlot = iterator2.next();
                      if (!ViewUtils.isPlayable(playableSlot)) {
                        continue;
                      }
                      // Meeting a second playable slot breaks out with liveSlotEntry still null,
                      // so nothing starts; reaching the end assigns the lone playable slot, or
                      // null if there was none.
                      if (firstPlayable != null) {
                        break;
                      }
                      firstPlayable = playableSlot;
                    }
                  }
                  // Starting needs a MainActivity host; otherwise the click has no effect.
                  if (liveSlotEntry != null && blueDot instanceof MainActivity) {
                    ((MainActivity) blueDot).startPreparedSlot(liveSlotEntry.id, liveSlotEntry.title);
                  }
                  break;
                }
                case 2: {
                  Context context = host.requireContext();
                  String userId = host.userId;
                  Intent intent = new Intent(context, LiveSlotNewActivity.class);
                  intent.putExtra("liveSlotNewBackendUrl", userId);
                  context.startActivity(intent);
                  break;
                }
                case 3: {
                  // Opens the slot carried by the card model, and does nothing when the model has
                  // none.
                  LiveSlot trackingSlot = slotSpec.actionSlot;
                  if (trackingSlot != null) {
                    ActivityHelper.openSlotContent((androidx.appcompat.app.AppCompatActivity) host.requireActivity(), host.userId, trackingSlot, false);
                  }
                  break;
                }
                case 4:
                  host.requireActivity().moveTaskToBack(true);
                  break;
                case 5: {
                  // Sends the resume action; failures are swallowed as in cases 6 and 7.
                  Intent requestIntent = new Intent(host.requireContext(), AssistantForegroundService.class).setAction("com.obtaza.ailive.action.RESUME_PLAYBACK");
                  Context context = host.getContext();
                  if (context != null) {
                    try {
                      context.startService(requestIntent);
                    } catch (RuntimeException ignored) {

                    }
                  }
                  break;
                }
                case 6: {
                  if (host.getActivity() == null) {
                    break;
                  }
                  String userId = host.userId;
                  ContactQrCache.showContactDialog(host.requireActivity(), userId, ContactQrCache.findEntry(userId), null);
                  break;
                }
                default:
                  break;
              }
            }
          }
          return;
        }
        default:
          // Every index above 12 or below 0 ends here.
          ActivityHelper.openAiScript(host.requireContext(), host.userId);
          return;
      }
    }
}
