/*
 * Reacts to Android audio focus changes for one focus request by pausing, resuming or ending the
 * service's current playback. Each listener keeps the holder and the token it was built with, and
 * acts only while that token equals holder.generation. A focus change is first reduced to a change
 * code (1 gain, 2 transient loss or duck, 3 permanent loss, 0 other). That code is then combined
 * with the holder's ducked and active flags into an action: 2 pauses, 3 resumes, 4 abandons focus
 * and fails playback, and 1 does nothing. The holder's owner controller supplies the service,
 * track and player through its payload, host and slot fields.
 */
package app.live;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.R;

/**
 * Owner and token are fixed at construction; once holder.generation no longer equals token, every
 * callback to this listener is ignored.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioFocusHolder owner;
    public final long token;

    public AudioFocusListener(AudioFocusHolder owner, long token) {
        this.owner = owner;
        this.token = token;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        AudioFocusHolder holder = this.owner;
        // Ignore callbacks from an earlier focus request.
        if (this.token == holder.generation) {
            // AUDIOFOCUS_LOSS_TRANSIENT and AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK both map to 2, so a
            // duck request is handled as a pause rather than a lower volume.
            int change;
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                change = 1;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                change = 2;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                change = 3;
            } else {
                change = 0;
            }

            if (change != 0) {
                int action;
                // Nothing happens unless holder.ducked is set. Within it, active marks playback as
                // paused by focus. A transient loss pauses only when not already paused, a gain
                // resumes only when paused, and a permanent loss always ends playback. Example: a
                // transient loss gives action 2 and sets active; the next gain finds active true
                // and gives action 3.
                if (holder.ducked) {
                    if (change == 2) {
                        if (!holder.active) {
                            action = 2;
                        } else {
                            action = 1;
                        }
                    } else if (change == 1) {
                        if (holder.active) {
                            action = 3;
                        } else {
                            action = 1;
                        }
                    } else if (change == 3) {
                        action = 4;
                    } else {
                        action = 1;
                    }
                } else {
                    action = 1;
                }

                // A null owner leaves no controller to act on, and action 1 is the no-op, so
                // either case skips all handling.
                if (holder.owner != null && action != 1) {
                    if (action == 2) {
                        // Set before the current-item check, so the pause state is recorded even
                        // when the task is no longer current.
                        holder.active = true;
                        AssistantForegroundService service = (AssistantForegroundService) holder.owner.payload;
                        AudioTrackInfo task = (AudioTrackInfo) holder.owner.host;
                        MediaPlayer player = (MediaPlayer) holder.owner.slot;
                        // Acts only if the task is still the service's current item and the
                        // service still holds this exact player, so a callback for replaced
                        // playback changes nothing.
                        if (service.isCurrentItem(task) && service.mediaPlayer == player) {
                            service.cancelPlaybackTimeout();
                            try {
                                if (player.isPlaying()) {
                                    player.pause();
                                }
                            } catch (IllegalStateException error) {
                                // A player in an illegal state cannot be paused; playback is
                                // failed and the return skips the paused status.
                                service.failPlayback(task, R.string.live_audio_interrupted, "audio_focus_pause_failed");
                                return;
                            }
                            LiveSlot2 slot = task.slot;
                            service.publishStatus(service.playbackStatus(
                                    service.getString(R.string.live_audio_paused),
                                    AssistantForegroundService.formatSlotLabel(slot.streamId, slot.roomId),
                                    slot.accountId,
                                    service.getString(R.string.live_audio_focus_paused_guidance)
                            ), false);
                        }
                    } else if (action == 3) {
                        holder.active = false;
                        AssistantForegroundService service = (AssistantForegroundService) holder.owner.payload;
                        AudioTrackInfo task = (AudioTrackInfo) holder.owner.host;
                        MediaPlayer player = (MediaPlayer) holder.owner.slot;
                        if (service.isCurrentItem(task) && service.mediaPlayer == player) {
                            try {
                                int result;
                                // The decision and player.start() run together under playbackLock,
                                // so the service's player cannot be swapped between the check and
                                // the start; resumeDecision gets a fresh comparison of the
                                // service's player with this one.
                                synchronized (service.playbackLock) {
                                    result = service.resumeDecision(task, service.mediaPlayer == player);
                                    if (result == 1) {
                                        player.start();
                                    }
                                }

                                // Result 1 means the player was started, 3 means the item expired
                                // during the pause, and any other value only cancels the playback
                                // timer without resuming.
                                if (result == 3) {
                                    service.playbackTimer.cancel();
                                    service.expirePlayback(task, "expired_during_audio_focus_pause");
                                } else if (result != 1) {
                                    service.playbackTimer.cancel();
                                } else {
                                    service.onPlaybackResumed(task, player);
                                    LiveSlot2 slot = task.slot;
                                    service.publishStatus(service.playbackStatus(
                                            service.getString(R.string.live_audio_resumed),
                                            AssistantForegroundService.formatSlotLabel(slot.streamId, slot.roomId),
                                            task.slot.accountId,
                                            service.playingActionLabel()
                                    ), false);
                                }
                            } catch (IllegalStateException error) {
                                service.failPlayback(task, R.string.live_audio_interrupted, "audio_focus_resume_failed");
                            }
                        }
                    } else {
                        // The controller is read before abandonFocus, so its payload and host are
                        // still available whatever abandoning focus does to the holder.
                        GoLiveStartController focused = holder.owner;
                        holder.abandonFocus();
                        AssistantForegroundService service = (AssistantForegroundService) focused.payload;
                        AudioTrackInfo task = (AudioTrackInfo) focused.host;
                        service.failPlayback(task, R.string.live_audio_interrupted, "audio_focus_lost");
                    }
                }
            }
        }
    }
}
