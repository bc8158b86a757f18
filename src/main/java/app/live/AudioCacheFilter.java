package app.live;

import java.io.File;
import java.io.FilenameFilter;

// Filter for audio cache files: matches files that start with "assistant-audio-" and end with ".cache".
public final class AudioCacheFilter implements FilenameFilter {
    @Override 
    public final boolean accept(File file, String name) {
        // The match is case-sensitive. The part between the prefix and the suffix may be empty.
        return name.startsWith("assistant-audio-") && name.endsWith(".cache");
    }
}
