package app.live;

import com.obtaza.ailive.R;

import java.util.List;

/**
 * Builds the home tab's status card from the live state (StartGate code: 1 idle, 2 starting,
 * 3 live, 4 paused, 5 stopped by the balance, 6 reconnecting, 7 failed, 8 finishing, 9 stopping,
 * 10 an earlier session not finished) and from the slots and the quota.
 */
public final class StatusCardModels {
    private StatusCardModels() {
    }

    public static StatusCardModel build(StatusInput in) {
        StatusCardModel model;
        switch (in.state) {
            case 2:
                model = new StatusCardModel(R.string.status_card_starting_title, R.string.status_card_starting_subtitle,
                        StatusCardModel.TONE_NEUTRAL, StatusCardModel.ICON_LIVE);
                model.iconAnimated = true;
                return named(model, in);
            case 3:
                model = new StatusCardModel(R.string.status_card_live_title, R.string.status_card_live_subtitle,
                        StatusCardModel.TONE_SUCCESS, StatusCardModel.ICON_LIVE)
                        .action(R.string.status_card_back_to_live, StatusCardModel.ACTION_BACK_TO_LIVE);
                model.iconBlinking = true;
                model.showIcon = true;
                return named(model, in);
            case 4:
                model = new StatusCardModel(R.string.status_card_paused_title, R.string.status_card_paused_subtitle,
                        StatusCardModel.TONE_WARNING, StatusCardModel.ICON_WARNING)
                        .action(R.string.status_card_resume, StatusCardModel.ACTION_RESUME);
                return named(model, in);
            case 5:
                model = new StatusCardModel(R.string.status_card_balance_title, R.string.status_card_balance_subtitle,
                        StatusCardModel.TONE_WARNING, StatusCardModel.ICON_WARNING);
                return in.hasContact ? model.action(R.string.status_contact_action, StatusCardModel.ACTION_CONTACT) : model;
            case 6:
                model = new StatusCardModel(R.string.status_card_reconnecting_title, R.string.status_card_reconnecting_subtitle,
                        StatusCardModel.TONE_WARNING, StatusCardModel.ICON_WARNING);
                model.iconAnimated = true;
                return model.action(R.string.status_card_back_to_live, StatusCardModel.ACTION_BACK_TO_LIVE);
            case 7:
                model = new StatusCardModel(R.string.status_card_failed_title, R.string.status_card_failed_subtitle,
                        StatusCardModel.TONE_ERROR, StatusCardModel.ICON_ERROR);
                model.showIcon = true;
                return model.action(R.string.status_card_back_to_live, StatusCardModel.ACTION_BACK_TO_LIVE);
            case 8:
            case 9:
                model = new StatusCardModel(R.string.status_card_finishing_title, R.string.status_card_finishing_subtitle,
                        StatusCardModel.TONE_NEUTRAL, StatusCardModel.ICON_IDLE);
                model.iconAnimated = true;
                model.suppressRuntimeMessage = true;
                return model;
            case 10:
                model = new StatusCardModel(R.string.status_card_unfinished_title, R.string.status_card_unfinished_subtitle,
                        StatusCardModel.TONE_WARNING, StatusCardModel.ICON_WARNING);
                model.suppressRuntimeMessage = true;
                return model;
            default:
                return idle(in);
        }
    }

    /** Idle: what the merchant can do next, from the quota and the slots. */
    private static StatusCardModel idle(StatusInput in) {
        StatusCardModel model;
        List slots = in.slots;
        if (in.quotaLoaded && in.quotaBalance <= 0L) {
            model = new StatusCardModel(R.string.status_card_balance_title, R.string.status_card_balance_subtitle,
                    StatusCardModel.TONE_WARNING, StatusCardModel.ICON_WARNING);
            return in.hasContact ? model.action(R.string.status_contact_action, StatusCardModel.ACTION_CONTACT) : model;
        }
        if (!in.slotsLoaded) {
            model = new StatusCardModel(R.string.status_card_idle_title, in.showError
                    ? R.string.status_card_slots_failed : R.string.status_card_slots_loading,
                    in.showError ? StatusCardModel.TONE_ERROR : StatusCardModel.TONE_NEUTRAL, StatusCardModel.ICON_IDLE);
            return model;
        }
        if (slots == null || slots.isEmpty()) {
            return new StatusCardModel(R.string.status_card_no_slot_title, R.string.status_card_no_slot_subtitle,
                    StatusCardModel.TONE_NEUTRAL, StatusCardModel.ICON_IDLE)
                    .action(R.string.status_new_slot_entry, StatusCardModel.ACTION_NEW_SLOT);
        }
        int playable = ViewUtils.countPlayable(slots);
        if (playable == 0) {
            model = new StatusCardModel(R.string.status_card_not_ready_title, R.string.status_card_not_ready_subtitle,
                    StatusCardModel.TONE_WARNING, StatusCardModel.ICON_WARNING);
            LiveSlot first = (LiveSlot) slots.get(0);
            model.actionSlot = first;
            return model.action(R.string.status_card_open_slot, StatusCardModel.ACTION_OPEN_SLOT);
        }
        model = new StatusCardModel(R.string.status_card_idle_title, playable == 1
                ? R.string.status_card_ready_one : R.string.status_card_ready_many,
                StatusCardModel.TONE_NEUTRAL, StatusCardModel.ICON_IDLE)
                .action(R.string.status_card_start, StatusCardModel.ACTION_START);
        if (in.otherSlotActive) {
            model.detailRes = R.string.status_card_other_slot_active;
        }
        if (playable > 1) {
            model.detailRes = model.detailRes == 0 ? R.string.status_card_playable_count : model.detailRes;
            model.detailArg = model.detailRes == R.string.status_card_playable_count ? playable : -1;
        }
        return model;
    }

    /** The current slot's name replaces the subtitle while a session runs. */
    private static StatusCardModel named(StatusCardModel model, StatusInput in) {
        if (in.slotName != null && !in.slotName.trim().isEmpty()) {
            model.subtitleOverride = in.slotName.trim();
        }
        return model;
    }
}
