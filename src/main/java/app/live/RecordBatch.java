package app.live;

import java.util.ArrayList;
import java.util.List;

public final class RecordBatch {
    public final List items;
    public final long total;
    public final int page;

    public RecordBatch(ArrayList arrayList, long total, int page) {
        // The list passes through ListUtils.copyOf. total and page are stored exactly as given.
        this.items = ListUtils.copyOf(arrayList);
        this.total = total;
        this.page = page;
    }
}
