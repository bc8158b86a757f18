package app.live;

import java.util.ArrayList;
import java.util.List;

public final class RecordBatch {
    public final List items;
    public final long timestamp;
    public final int count;

    public RecordBatch(ArrayList arrayList, long timestamp, int count) {
        // The list passes through ListUtils.copyOf. timestamp and count are stored exactly as
        // given.
        this.items = ListUtils.copyOf(arrayList);
        this.timestamp = timestamp;
        this.count = count;
    }
}
