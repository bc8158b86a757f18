package app.live;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * List and log helpers shared by the model classes and the playback engines.
 */
public final class ListUtils {
    private ListUtils() {
    }

    /**
     * An unmodifiable snapshot of the items, so later changes to the caller's list are not seen. A
     * null collection gives an empty list.
     */
    public static List copyOf(Collection items) {
        if (items == null || items.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * Logs the message with the id appended, at info level under the given tag.
     */
    public static void logWithId(StringBuilder message, String id, String tag) {
        Log.i(tag, message.append(id).toString());
    }

    /** The log name of a breath-plan transition kind: 0 first item, 1 same speaker, 2 speaker change. */
    public static String transitionLabel(int transition) {
        return transition == 2 ? "speaker_change" : transition == 1 ? "same_speaker" : "first_item";
    }

    /**
     * Whether a voice delete result (InsetsUtils.invokeAndClassify) leaves the cached voice catalog
     * out of date: the voice is gone (1 deleted, 3 not found) or partly deleted (10).
     */
    public static boolean isStale(int code) {
        return code == 1 || code == 3 || code == 10;
    }

    /**
     * The settings key of an interaction kind (1 to 5, FlagSet's A to E) in the interaction
     * settings JSON: comments, room entries, follows, likes and gifts.
     */
    public static String keyOf(int action) {
        return switch (action) {
            case 1 -> "comment";
            case 2 -> "enter";
            case 3 -> "follow";
            case 4 -> "like";
            default -> "gift";
        };
    }

    /** The log name of a sound output state of AudioRouteMonitor. */
    public static String stateName(int state) {
        return switch (state) {
            case 2 -> "PAUSED";
            case 3 -> "INTERRUPTED";
            case 4 -> "MUTED";
            case 5 -> "AUDIBLE";
            default -> "UNKNOWN";
        };
    }

    /** The log name of a merchant output intent: 1 pauses the output, any other value resumes it. */
    public static String intentName(int intentType) {
        return intentType == 1 ? "pause_output" : "resume_output";
    }
}
