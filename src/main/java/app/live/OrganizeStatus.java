package app.live;

/**
 * What the slots tab's link-import card shows for an import: its tone (1 running, 2 waiting for
 * the user, 3 failed), title, message and action text, where the action leads (kind: 1 progress,
 * 2 the ready goods, 3 retry, 4 picking), whether it is emphasised, the progress percent (-1 none)
 * and whether the list keeps polling.
 */
public final class OrganizeStatus {
    public final int tone;
    public final String title;
    public final String subtitle;
    public final String actionText;
    public final int kind;
    public final boolean showAction;
    public final int progress;
    public final boolean polling;

    public OrganizeStatus(int tone, String title, String subtitle, String actionText, int kind, boolean showAction,
            int progress, boolean polling) {
        this.tone = tone;
        this.title = title;
        this.subtitle = subtitle;
        this.actionText = actionText;
        this.kind = kind;
        this.showAction = showAction;
        this.progress = progress;
        this.polling = polling;
    }
}
