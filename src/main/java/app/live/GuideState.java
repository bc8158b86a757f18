package app.live;

import java.util.List;

/**
 * What ViewUtils.buildGuide reads to pick the home guide card: the runtime state (an enum kept as
 * its ordinal plus one), the flags that decide which card wins, the scripts and the quota left.
 */
public final class GuideState {
    public int state;
    public boolean busy;
    public String busyLabel;
    public boolean blocked;
    public boolean canFix;
    public boolean ready;
    public boolean needsPermission;
    public boolean needsSetup;
    public boolean scriptEnabled;
    public long quota;
    public List scripts;
}
