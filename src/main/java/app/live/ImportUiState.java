package app.live;

import java.util.List;

import ui.compat.Offset;

/**
 * What the import progress screen shows for one status snapshot, as LiveHelpers.buildImportModel
 * makes it: the import state (kind: 1 running, 2 ready with failures, 3 ready, 4 failed,
 * 5 cancelled, 6 consumed, 7 picking), the top status text, title, message and extra text, the
 * link rows, which panels and buttons show, the action of the bottom button (actionKind, as an
 * EnumOrdinals value), the count it names, where the screen moves on to (nextAction: 2 pick,
 * 3 store info, 4 the slot) and whether it keeps polling.
 */
public final class ImportUiState {
    public final int kind;
    public final int titleRes;
    public final boolean secondaryVisible;
    public final String title;
    public final String message;
    public final List<ImportItem> rows;
    public final boolean autoRefresh;
    public final int actionKind;
    public final int pendingCount;
    public final boolean retryVisible;
    public final int nextAction;
    public final boolean terminal;
    public final boolean footerVisible;
    public final Offset offset;
    public final String extra;

    public ImportUiState(int kind, int titleRes, boolean secondaryVisible, String title, String message, List rows,
            boolean autoRefresh, int actionKind, int pendingCount, boolean retryVisible, int nextAction, boolean terminal,
            boolean footerVisible, Offset offset, String extra) {
        this.kind = kind;
        this.titleRes = titleRes;
        this.secondaryVisible = secondaryVisible;
        this.title = title;
        this.message = message;
        this.rows = rows;
        this.autoRefresh = autoRefresh;
        this.actionKind = actionKind;
        this.pendingCount = pendingCount;
        this.retryVisible = retryVisible;
        this.nextAction = nextAction;
        this.terminal = terminal;
        this.footerVisible = footerVisible;
        this.offset = offset;
        this.extra = extra;
    }
}
