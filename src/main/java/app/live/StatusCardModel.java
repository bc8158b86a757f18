package app.live;

/**
 * The home tab's status card: texts as string resources (0 for none), tone, icon and the one
 * action the card offers. Int kinds keep the value-is-ordinal-plus-one convention of EnumOrdinals.
 */
public final class StatusCardModel {
    /** Tones: title colour and icon. */
    public static final int TONE_ERROR = 1, TONE_NEUTRAL = 2, TONE_SUCCESS = 3, TONE_WARNING = 4;
    /** Icons of the card. */
    public static final int ICON_ERROR = 1, ICON_IDLE = 2, ICON_LIVE = 3, ICON_WARNING = 4;
    /** Actions (ActionClickListener2 kind 12): none, start the slot, new slot, open the slot, back to the live app, resume, contact. */
    public static final int ACTION_NONE = 1, ACTION_START = 2, ACTION_NEW_SLOT = 3, ACTION_OPEN_SLOT = 4,
            ACTION_BACK_TO_LIVE = 5, ACTION_RESUME = 6, ACTION_CONTACT = 7;
    /** Subtitle sizes. */
    public static final int SIZE_NORMAL = 1, SIZE_LARGE = 3;

    public int title;
    public int subtitle;
    public String subtitleOverride;
    public int subtitleSize = SIZE_NORMAL;
    public String detailText;
    public int detailRes;
    /** The argument of detailRes, or -1 when it takes none. */
    public int detailArg = -1;
    public String extraText;
    public int extraRes;
    public int footnoteRes;
    public int actionRes;
    public int actionMode = ACTION_NONE;
    public LiveSlot actionSlot;
    public int tone = TONE_NEUTRAL;
    public boolean showIcon;
    public int iconKind = ICON_IDLE;
    /** A dimmed icon (ActivityHelper.setDimmed) while the state is in progress. */
    public boolean iconAnimated;
    /** The large icon (ActivityHelper.applyIconSize) while live. */
    public boolean iconBlinking;
    public boolean suppressRuntimeMessage;

    public StatusCardModel(int title, int subtitle, int tone, int iconKind) {
        this.title = title;
        this.subtitle = subtitle;
        this.tone = tone;
        this.iconKind = iconKind;
    }

    public final StatusCardModel action(int actionRes, int actionMode) {
        this.actionRes = actionRes;
        this.actionMode = actionMode;
        return this;
    }
}
