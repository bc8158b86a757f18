package app.live;

/**
 * The home guide card that ViewUtils.buildGuide picks: string resources (0 for none), the action
 * its button runs, its level and style. Built by setting fields on a fresh card, then copied.
 */
public final class GuideCard {
    public int titleRes;
    public int messageRes;
    public int detailRes;
    public int buttonRes;
    public int secondaryButtonRes;
    public int actionRes;
    public int action;
    public int level;
    public int priority;
    public int tone;
    public int detailCount;
    public String messageText;
    public String detailText;
    public String buttonText;
    public LiveSlot script;
    public boolean dismissible;
    public boolean blocking;
    public boolean showProgress;
    public boolean showTitle = true;

    public GuideCard() {
    }

    public GuideCard(GuideCard card) {
        titleRes = card.titleRes;
        messageRes = card.messageRes;
        detailRes = card.detailRes;
        buttonRes = card.buttonRes;
        secondaryButtonRes = card.secondaryButtonRes;
        actionRes = card.actionRes;
        action = card.action;
        level = card.level;
        priority = card.priority;
        tone = card.tone;
        detailCount = card.detailCount;
        messageText = card.messageText;
        detailText = card.detailText;
        buttonText = card.buttonText;
        script = card.script;
        dismissible = card.dismissible;
        blocking = card.blocking;
        showProgress = card.showProgress;
        showTitle = card.showTitle;
    }
}
