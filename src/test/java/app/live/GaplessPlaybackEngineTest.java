package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import testing.AppTest;

/** The gapless engine: prepared tracks play one after another and each reaches the ledger as terminal. */
public class GaplessPlaybackEngineTest extends AppTest {

    private static GaplessTrack cachedTrack(Context context, String playId, long fence) throws Exception {
        File file = new File(context.getCacheDir(), playId + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(400, 0));
        GaplessTrack track = new GaplessTrack("s1", "r1", 1L, 1L, "item-" + playId, playId, "", "audio/mpeg", 1L, fence,
                400L, "", "", "", "idle_mainline", 0, "", "douyin", null, null, "host");
        track.cacheEntry = new FileCacheEntry(file, 64L, "audio/mpeg");
        track.active = true;
        return track;
    }

    private static boolean played(java.util.function.BooleanSupplier condition) throws Exception {
        for (int step = 0; step < 400; step++) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void playsQueuedTracksOneAfterAnother() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GaplessLedger ledger = new GaplessLedger(context);
        GaplessPlaybackEngine engine = new GaplessPlaybackEngine(null, null, "device-1", ledger, null);
        GaplessTrack first = cachedTrack(context, "p1", 1L);
        GaplessTrack second = cachedTrack(context, "p2", 2L);
        synchronized (engine) {
            engine.queueDepth.add(first);
            engine.queueDepth.add(second);
            engine.lateChainWaitStart();
        }
        assertTrue(played(() -> { synchronized (engine) { return engine.currentCarriage == first; } }));
        assertTrue(played(() -> { synchronized (engine) { return engine.currentCarriage == second; } }));
        assertEquals(7, first.phase);
        assertTrue(second.handoverGapMs >= 0L);
        assertTrue(played(() -> second.phase == 7 && ledger.isTerminal("p1") && ledger.isTerminal("p2")));
        engine.release();
    }
}
