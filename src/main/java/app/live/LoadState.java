package app.live;

/** The state a screen's load is in; only the loading state is ever asked for. */
public final class LoadState {
    private static final LoadState LOADING = new LoadState(true);

    public final boolean loading;

    private LoadState(boolean loading) {
        this.loading = loading;
    }

    public static LoadState loading() {
        return LOADING;
    }
}
