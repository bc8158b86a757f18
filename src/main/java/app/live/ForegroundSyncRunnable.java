/*
 * Captures the start id, socket, key, label and time range when the work is scheduled. When it
 * runs later, it calls syncForeground only if the service is on the same generation, running,
 * neither stopping nor paused, with the slot active, and its current socket, key, label, start and
 * end all equal the captured values. Any change in between makes the run a no-op, so a delayed
 * post made for an earlier state does nothing.
 */
package app.live;

import okhttp3.WebSocket;

import com.obtaza.ailive.AssistantForegroundService;

// Runs the foreground sync only if the service state still matches the captured values.
public final class ForegroundSyncRunnable implements Runnable {
    public final AssistantForegroundService service;
    public final int startId;
    public final WebSocket session;
    public final String key;
    public final String label;
    public final long start;
    public final long end;

    public ForegroundSyncRunnable(AssistantForegroundService assistantForegroundService, int i, WebSocket scriptSlot, String str, String str2, long j, long j2) {
        this.service = assistantForegroundService;
        this.startId = i;
        this.session = scriptSlot;
        this.key = str;
        this.label = str2;
        this.start = j;
        this.end = j2;
    }

    @Override
    public final void run() {
        AssistantForegroundService assistantForegroundService = this.service;
        int i = this.startId;
        WebSocket scriptSlot = this.session;
        String str = this.key;
        String str2 = this.label;
        long j = this.start;
        long j2 = this.end;
        long[] jArr = AssistantForegroundService.DELAY_TABLE;
        // The socket is compared by reference and the key and label with equals. The captured key
        // and label must therefore be non-null, or this check throws NullPointerException.
        if (assistantForegroundService.isActiveGeneration(i) && assistantForegroundService.isRunning() && !assistantForegroundService.stopping && !assistantForegroundService.paused && scriptSlot == assistantForegroundService.currentSlot && assistantForegroundService.slotActive && str.equals(assistantForegroundService.currentKey) && str2.equals(assistantForegroundService.currentLabel) && j == assistantForegroundService.currentStart && j2 == assistantForegroundService.currentEnd) {
            assistantForegroundService.syncForeground(i);
        }
    }
}
