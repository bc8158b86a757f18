package app.live;

import java.util.ArrayList;
import java.util.List;

public final class ChannelSessionData {
    public final List liveSessions;
    public final List pastSessions;

    /**
     * ArrayList arguments select this overload and go through ListUtils.copyOf. Plain List
     * arguments use the other overload and are stored as given.
     */
    public ChannelSessionData(ArrayList arrayList, ArrayList arrayList2) {
        this.liveSessions = ListUtils.copyOf(arrayList);
        this.pastSessions = ListUtils.copyOf(arrayList2);
    }

    public ChannelSessionData(List list, List list2) {
        this.liveSessions = list;
        this.pastSessions = list2;
    }
}
