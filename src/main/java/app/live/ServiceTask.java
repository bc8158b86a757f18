/*
 * A Runnable that drives one task of the foreground service, either refreshing its state or
 * advancing a step, chosen by kind.
 */
package app.live;

import com.obtaza.ailive.AssistantForegroundService;

public final class ServiceTask implements Runnable {
    public final int kind;

    public final PlaybackControlRecord request;

    public final AssistantForegroundService service;

    public final int taskId;

    public ServiceTask(AssistantForegroundService assistantForegroundService, int taskId, PlaybackControlRecord playbackControl, int kind) {
        this.kind = kind;
        this.service = assistantForegroundService;
        this.taskId = taskId;
        this.request = playbackControl;
    }

    @Override
    public final void run() {
        // Kind 1 refreshes only while the task is still active and the service's activeSequence
        // still equals this request's controlSeq. Otherwise it does nothing, so an outdated
        // request leaves the task untouched.
        switch (this.kind) {
            case 1:
                if (!this.service.isTaskActive(this.taskId) || this.service.activeSequence != this.request.controlSeq) break;
                AssistantForegroundService assistantForegroundService = this.service;
                int id = this.taskId;
                assistantForegroundService.updateTask(id, assistantForegroundService.currentState, null, false);
                return;
            case 0:
            // Every other kind advances the task with this request's controlSeq.
            case 2:
            default:
                AssistantForegroundService target = this.service;
                int targetId = this.taskId;
                PlaybackControlRecord request = this.request;
                target.handleTaskStep(targetId, request.controlSeq);
                return;
        }
    }
}
