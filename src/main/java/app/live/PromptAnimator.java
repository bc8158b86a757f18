/*
 * Static binders that fill prompt screens from a TextSegmentQueue or a list of strings: a pager
 * badge with dots and a page counter, a list of prompt rows in read or edit mode, a summary with
 * the start button, and the title editor's state. bindList renders the rows, calls bindCountHint
 * for the row being edited, and ends with bindSummary. bindEditorState stores the busy flag as a
 * view tag before calling updateInputState, which reads that tag back. Status badges come from
 * applyStatusBadge, whose boolean result tells callers whether to show the badge view.
 */
package app.live;

import app.util.EnumOrdinals;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtaza.ailive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PromptAnimator {

    // Splits text into clauses at full-width commas, each clause keeping its trailing comma.
    public static final Pattern commaPattern = Pattern.compile("[^，]+，?|，");

    /**
     * Ids of the pager dots; the array's length of five caps how many dots bindPager can show.
     */
    public static final int[] pageDotIds = {
        R.id.pager_dot_1, R.id.pager_dot_2, R.id.pager_dot_3, R.id.pager_dot_4, R.id.pager_dot_5
    };

    /**
     * Renders the segment at currentIndex in the category badge, then updates the dots and the
     * page counter for segments.size() pages.
     */
    public static void bindPager(
        View parent,
        List<String> segments,
        final int currentIndex
    ) {
        final Context context = parent.getContext();
        int total = segments.size();
        // Out-of-range indexes show the first page: with 3 segments, an index of 5 or -1 both
        // become 0.
        int safeIndex = total == 0 || currentIndex < 0 || currentIndex >= total
            ? 0
            : currentIndex;

        TextView label = parent.findViewById(R.id.category_marker_badge);
        int displayIndex = segments.isEmpty() ? 0 : safeIndex;
        String[] labels = context.getResources().getStringArray(
            R.array.category_labels);
        // floorMod cycles through the label array, so with 4 labels, page index 5 uses label 1.
        String categoryLabel = labels[Math.floorMod(displayIndex,
            labels.length)];
        if (segments.isEmpty()) {
            label.setText(TextFormatUtils.insertJoiners(
                context.getString(
                    R.string.category_empty_marker, categoryLabel)));
        } else {
            SpannableStringBuilder markerBuilder = new SpannableStringBuilder(
                TextFormatUtils.insertJoiners(context.getString(
                    R.string.category_marker, categoryLabel)));
            int markerLength = markerBuilder.length();

            String segment = segments.get(safeIndex);
            StringBuilder breakable = new StringBuilder(segment.length() * 2);
            int lastEnd = 0;
            Matcher matcher = commaPattern.matcher(segment);
            // Every character falls inside some match, because a comma-free run or a lone comma
            // always matches; the gap appended before each match and the tail appended after the
            // loop are therefore normally empty.
            while (matcher.find()) {
                breakable.append(segment, lastEnd, matcher.start());
                String piece = matcher.group();
                // Short clauses are kept together on one line.
                if (AudioUtils.codePointLength(piece) <= 18) {
                    piece = TextFormatUtils.insertJoiners(piece);
                }
                breakable.append(piece);
                lastEnd = matcher.end();
            }
            breakable.append(segment.substring(lastEnd));
            markerBuilder.append(breakable.toString());

            int segmentEnd = markerBuilder.length();
            // The bold and accent-color spans cover only the segment text after the marker prefix;
            // an empty segment adds nothing and gets no spans.
            if (segmentEnd > markerLength) {
                markerBuilder.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    markerLength,
                    segmentEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                markerBuilder.setSpan(
                    new ForegroundColorSpan(
                        context.getColor(R.color.text_accent)),
                    markerLength,
                    segmentEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            label.setText(markerBuilder);
        }

        View dots = parent.findViewById(R.id.pager_dots);
        // With one page or none, the dots are hidden and the method returns before the counter
        // text is set.
        if (total <= 1) {
            dots.setVisibility(View.GONE);
            return;
        }
        dots.setVisibility(View.VISIBLE);
        int visibleCount = Math.min(total, pageDotIds.length);
        // Pages past the fifth all light the last dot: with 8 pages and safeIndex 6, min(7, 5) - 1
        // gives dot 4.
        int activeIndex = Math.min(safeIndex + 1, visibleCount) - 1;
        int sidePadding = context.getResources().getDimensionPixelSize(
            R.dimen.pager_dot_margin);
        int activeWidth = context.getResources().getDimensionPixelSize(
            R.dimen.pager_dot_active_width);
        for (int i = 0; i < pageDotIds.length; i++) {
            View dot = parent.findViewById(pageDotIds[i]);
            if (i >= visibleCount) {
                dot.setVisibility(View.GONE);
                continue;
            }
            dot.setVisibility(View.VISIBLE);
            boolean isActive = i == activeIndex;
            dot.setBackgroundResource(isActive
                ? R.drawable.pager_dot_active
                : R.drawable.pager_dot_inactive);
            ViewGroup.LayoutParams dotLayoutParams = dot.getLayoutParams();
            // The active dot is widened to activeWidth, while the others take the pager_dot_margin
            // size.
            int targetWidth = isActive ? activeWidth : sidePadding;
            // Layout params are reassigned only when the width changes, which avoids a layout
            // request on every bind.
            if (dotLayoutParams.width != targetWidth) {
                dotLayoutParams.width = targetWidth;
                dot.setLayoutParams(dotLayoutParams);
            }
        }
        ((TextView) parent.findViewById(R.id.category_counter)).setText(
            context.getString(
                R.string.category_counter, safeIndex + 1, total));
    }

    /**
     * Rebuilds the whole prompt list from queue.items. The row at currentIndex is shown as an
     * editor holding currentDraft, and the rest are shown in read mode with status badges; the
     * summary and start button are refreshed at the end. A null callback leaves every click, text
     * and focus listener unset.
     */
    public static void bindList(
        View parent,
        final TextSegmentQueue queue,
        final int currentIndex,
        final String currentDraft,
        boolean selectable,
        int channelRole,
        final WelcomePromptsHelper callback
    ) {
        final Context context = parent.getContext();
        TextView count = parent.findViewById(R.id.list_count);
        count.setText(
            context.getString(
                R.string.list_count, queue.items.size()));

        parent.findViewById(R.id.list_add_button).setOnClickListener(
            callback == null ? null : new WelcomeClickListener2(callback, 0));

        LinearLayout list = parent.findViewById(R.id.prompt_list);
        // Old rows are removed first, so each call renders the list from scratch.
        list.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < queue.items.size(); i++) {
            View row = inflater.inflate(R.layout.item_prompt, list, false);
            list.addView(row);

            CustomerStatusHolder item = (CustomerStatusHolder) queue.items.get(i);
            boolean isEditing = i == currentIndex;
            // Every row gets the same queue.index; it feeds the edit row's count hint and its text
            // watcher.
            int absoluteIndex = queue.index;
            final Context rowContext = row.getContext();
            View readContent = row.findViewById(R.id.prompt_content_read);
            View editContent = row.findViewById(R.id.prompt_content_edit);
            readContent.setVisibility(isEditing ? View.GONE : View.VISIBLE);
            editContent.setVisibility(isEditing ? View.VISIBLE : View.GONE);

            boolean isFirst = i == 0;
            int statusType = item.status;
            String rowText = item.text;
            int rowBackground = 0;
            // Editing rows never get a status background. Status 3 maps to the playing drawable
            // and status 5 to the abnormal one, each with its own first-row variant; any other row
            // after the first gets a divider.
            if (!isEditing && statusType == 3) {
                rowBackground = isFirst
                    ? R.drawable.chat_row_playing_first
                    : R.drawable.chat_row_playing;
            } else if (!isEditing && statusType == 5) {
                rowBackground = isFirst
                    ? R.drawable.chat_row_abnormal_first
                    : R.drawable.chat_row_abnormal;
            } else if (!isFirst) {
                rowBackground = R.drawable.chat_row_divider;
            }
            // A zero resource means no background, so the first plain row has any background from
            // the inflated layout cleared.
            if (rowBackground == 0) {
                row.setBackground(null);
            } else {
                row.setBackgroundResource(rowBackground);
            }
            // Rows after the first add panel_padding on top of their vertical padding. Edit and
            // read modes use different horizontal and vertical sizes, and the read mode's end side
            // has its own dimension.
            row.setPaddingRelative(
                rowContext.getResources().getDimensionPixelSize(
                    isEditing ? R.dimen.prompt_padding_horizontal : R.dimen.prompt_padding_horizontal_read),
                (isFirst ? 0
                    : rowContext.getResources().getDimensionPixelSize(
                        R.dimen.panel_padding))
                    + rowContext.getResources().getDimensionPixelSize(
                        isEditing ? R.dimen.prompt_padding_vertical : R.dimen.prompt_padding_vertical_row),
                rowContext.getResources().getDimensionPixelSize(
                    isEditing
                        ? R.dimen.prompt_padding_horizontal
                        : R.dimen.prompt_padding_horizontal_read_end),
                rowContext.getResources().getDimensionPixelSize(
                    isEditing ? R.dimen.prompt_padding_vertical : R.dimen.prompt_padding_vertical_row));

            View readDivider = row.findViewById(R.id.prompt_divider_read);
            readDivider.setVisibility(isEditing ? View.GONE : View.VISIBLE);

            View actionButton = row.findViewById(R.id.prompt_action);
            actionButton.setVisibility(isEditing ? View.GONE : View.VISIBLE);
            // The accessibility label joins the short edit text and the row text with a full-width
            // colon.
            actionButton.setContentDescription(rowContext.getString(R.string.prompt_action_edit_short) + "：" + rowText);
            actionButton.setOnClickListener(
                callback == null ? null : new WelcomePromptsClickListener(callback, i, 1));

            if (isEditing) {
                EditText editInput = row.findViewById(R.id.prompt_edit_input);
                // A non-null draft takes priority over the stored text, so unsaved edits survive a
                // rebind; the cursor is then moved to the end.
                String restoredText = currentDraft != null
                    ? currentDraft : rowText;
                editInput.setText(restoredText);
                editInput.setSelection(editInput.getText().length());
                ActivityHelper.setMaxLines(editInput, 4);

                // The hint is computed from the restored text, so it matches what the editor
                // shows.
                bindCountHint(row, item, restoredText, absoluteIndex);

                row.setOnClickListener(
                    new EditDraftClickListener(editInput, 2));
                editContent.setOnClickListener(
                    new EditDraftClickListener(editInput, 3));

                if (callback != null) {
                    editInput.addTextChangedListener(
                        new FormTextWatcher(8,
                            new CustomerListCallback(
                                row, item, absoluteIndex, callback, i)));
                    editInput.setOnEditorActionListener(
                        new TextSubmitListener(callback, i));
                    editInput.setOnFocusChangeListener(
                        new FocusCommitListener(callback, i));
                }
            } else {
                TextView readText = row.findViewById(R.id.prompt_text);
                readText.setText(rowText);
                // Status 4 rows get the secondary text color and, further down, no click handling,
                // so they cannot be opened for editing from the row.
                int readTextColor = statusType == 4
                    ? R.color.text_secondary : R.color.text_primary;
                readText.setTextColor(rowContext.getColor(readTextColor));

                TextView readStatus = row.findViewById(R.id.prompt_meta_read);
                // The read badge is shown only when applyStatusBadge has set a badge for this
                // status.
                boolean statusIsInline = applyStatusBadge(
                    readStatus, statusType, item.overflowCount);
                if (statusIsInline) {
                    readStatus.setVisibility(View.VISIBLE);
                } else {
                    readStatus.setVisibility(View.GONE);
                }

                if (callback != null && item.status != 4) {
                    row.setOnClickListener(
                        new WelcomePromptsClickListener(callback, i, 0));
                    row.setClickable(true);
                } else {
                    row.setOnClickListener(null);
                    row.setClickable(false);
                }
            }
        }
        // selectable is passed as currentDraftActive, which keeps the start button disabled while
        // it is true.
        bindSummary(
            parent, queue, currentIndex, currentDraft, selectable,
            channelRole);

        View startButton = parent.findViewById(R.id.session_start_button);
        startButton.setOnClickListener(
            callback == null ? null : new WelcomeClickListener2(callback, 1));
    }

    /**
     * For EnumOrdinals.ordinal(status) values 1 to 4, sets the text, background and text color and
     * returns true; any other value leaves the view untouched and returns false, leaving it to the
     * caller to hide the view.
     */
    public static boolean applyStatusBadge(
        TextView badge,
        int status,
        int overflowCount
    ) {
        Context context = badge.getContext();
        switch (EnumOrdinals.ordinal(status)) {
            case 1:
                badge.setText(R.string.status_playing);
                badge.setBackgroundResource(R.drawable.status_chip_playing);
                badge.setTextColor(context.getColor(R.color.chip_playing_text));
                return true;
            case 2:
                // Only the split badge uses overflowCount, which is formatted into its text.
                badge.setText(context.getString(R.string.status_split_more, overflowCount));
                badge.setBackgroundResource(R.drawable.status_chip_split);
                badge.setTextColor(context.getColor(R.color.chip_split_text));
                return true;
            case 3:
                badge.setText(R.string.status_abnormal);
                badge.setBackgroundResource(R.drawable.status_chip_abnormal);
                badge.setTextColor(context.getColor(R.color.chip_abnormal_text));
                return true;
            case 4:
                badge.setText(R.string.status_split_part);
                badge.setBackgroundResource(R.drawable.ic_scissors);
                badge.setTextColor(context.getColor(R.color.text_tertiary));
                return true;
            default:
                return false;
        }
    }

    /**
     * Shows the relay role bar, counts the queue rows by status as active, playing or cancelled,
     * and sets the feedback text and the start button from those counts.
     */
    public static void bindSummary(
        View parent,
        TextSegmentQueue queue,
        int currentIndex,
        String currentDraft,
        boolean currentDraftActive,
        int channelRole
    ) {
        Context context = parent.getContext();
        View roleBar = parent.findViewById(R.id.role_bar);
        TextView roleValue = parent.findViewById(R.id.role_value);
        // Ordinal values 1 to 3 show guest, idle or live; any other value hides the bar.
        switch (EnumOrdinals.ordinal(channelRole)) {
            case 1:
                roleBar.setVisibility(View.VISIBLE);
                roleValue.setText(R.string.status_relay_guest);
                break;
            case 2:
                roleBar.setVisibility(View.VISIBLE);
                roleValue.setText(context.getText(R.string.status_relay_idle));
                break;
            case 3:
                roleBar.setVisibility(View.VISIBLE);
                roleValue.setText(R.string.status_relay_live);
                break;
            default:
                roleBar.setVisibility(View.GONE);
                break;
        }

        int active = 0;
        int playing = 0;
        int cancelled = 0;
        for (int i = 0; i < queue.items.size(); i++) {
            CustomerStatusHolder row = (CustomerStatusHolder) queue.items.get(i);
            // The row being edited is counted by its draft rather than its stored text. A draft
            // that is empty after sanitizing removes the row from every count; otherwise
            // splitSegment re-evaluates the row. Status 4 rows keep their stored status.
            if (i == currentIndex
                && row.status != 4
                && currentDraft != null) {
                String cleanDraft = AudioUtils.sanitizeText(currentDraft);
                if (cleanDraft.isEmpty()) {
                    continue;
                }
                row = TextSegmentQueue.splitSegment(
                    row, cleanDraft, queue.index);
            }
            // Statuses 1, 2 and 5 count as active. For statuses [1, 3, 4, 2] with no draft, this
            // gives active 2, playing 1 and cancelled 1.
            if (row.status == 1
                || row.status == 2
                || row.status == 5) {
                active++;
            }
            if (row.status == 3) {
                playing++;
            }
            if (row.status == 4) {
                cancelled++;
            }
        }

        TextView feedback = parent.findViewById(R.id.feedback_text);
        List<String> notes = new ArrayList<>();
        if (playing > 0) {
            notes.add(context.getString(R.string.summary_has_playing, playing));
        }
        if (cancelled > 0) {
            notes.add(context.getString(R.string.summary_has_cancelled, cancelled));
        }
        // The feedback line appears only when some row is playing or cancelled; active rows alone
        // produce an empty, hidden summary.
        String summary = notes.isEmpty()
            ? ""
            : context.getString(R.string.summary_has_active,
                TextUtils.join(context.getString(R.string.summary_separator), notes));

        feedback.setVisibility(summary.isEmpty() ? View.GONE : View.VISIBLE);
        feedback.setText(summary);

        TextView start = parent.findViewById(R.id.session_start_button);
        start.setText(context.getString(R.string.session_start_short, active));
        // Starting needs at least one active row and currentDraftActive set to false.
        start.setEnabled(active > 0 && !currentDraftActive);
    }

    /**
     * Shows the badge the draft would get, plus the draft's length alongside absoluteIndex, in the
     * editor row.
     */
    public static void bindCountHint(
        View editor,
        CustomerStatusHolder status,
        String draft,
        int absoluteIndex
    ) {
        CustomerStatusHolder draftStatus =
            TextSegmentQueue.splitSegment(status, AudioUtils.sanitizeText(draft), absoluteIndex);
        TextView meta = editor.findViewById(R.id.prompt_meta);
        if (applyStatusBadge(meta, draftStatus.status, draftStatus.overflowCount)) {
            meta.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the row does not shift as the
            // status comes and goes.
            meta.setVisibility(View.INVISIBLE);
        }
        ((TextView) editor.findViewById(R.id.prompt_count)).setText(
            editor.getContext().getString(R.string.editor_status_meta,
                AudioUtils.codePointLength(AudioUtils.sanitizeText(draft)), absoluteIndex));
    }

    /**
     * Enables confirm only when the editor is not busy and the input holds text that is still
     * non-empty after newlines become spaces and sanitizeText runs; null text counts as empty.
     */
    public static void updateConfirmButton(View editor, boolean busy) {
        CharSequence text = ((EditText) editor.findViewById(R.id.prompt_editor_input)).getText();
        boolean hasText = text != null
            && !AudioUtils.sanitizeText(text.toString().replace('\n', ' ')).isEmpty();
        editor.findViewById(R.id.prompt_editor_confirm_button).setEnabled(hasText && !busy);
    }

    /**
     * Keeps a single hanging-indent span over the title text, switches to bold once there is text,
     * updates the length counter, and enables confirm from the busy tag and
     * AudioUtils.isWithinLength.
     */
    public static void updateInputState(View editor, int absoluteIndex) {
        EditText input = editor.findViewById(R.id.prompt_title_input);
        Object indentTag = input.getTag(R.id.edit_input_indent);
        Editable editable = input.getText();
        // The indent is applied only when an Integer indent tag has been set on the input.
        if (indentTag instanceof Integer && editable != null) {
            int continuationIndent = (Integer) indentTag;
            HangingIndentSpan[] spans = editable.getSpans(0, editable.length(), HangingIndentSpan.class);
            boolean found = spans.length == 1
                && editable.getSpanStart(spans[0]) == 0
                && editable.getSpanEnd(spans[0]) == editable.length();
            // Any other span layout, such as two spans or one that no longer covers all the text,
            // is replaced by one fresh span; INCLUSIVE_INCLUSIVE lets that span grow as text is
            // typed at either end.
            if (!found) {
                for (HangingIndentSpan span : spans) editable.removeSpan(span);
                editable.setSpan(new HangingIndentSpan(continuationIndent, 0),
                    0, editable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        String text = editable == null ? "" : editable.toString();
        input.setTypeface(text.isEmpty() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        ((TextView) editor.findViewById(R.id.prompt_title_counter)).setText(
            editor.getContext().getString(R.string.editor_status_meta,
                AudioUtils.codePointLength(text), absoluteIndex));
        // The confirm button's own id doubles as the tag key for the busy flag.
        boolean busy = Boolean.TRUE.equals(
            editor.getTag(R.id.prompt_title_confirm_button));
        editor.findViewById(R.id.prompt_title_confirm_button).setEnabled(
            !busy && AudioUtils.isWithinLength(text, absoluteIndex));
    }

    /**
     * Stores busy as a tag before calling updateInputState, which reads that tag to set the
     * confirm button; reversing the order would make it use the previous flag.
     */
    public static void bindEditorState(final int absoluteIndex, int channelRole, View editor, boolean busy) {
        editor.setTag(R.id.prompt_title_confirm_button, busy);
        editor.findViewById(R.id.prompt_title_input).setEnabled(!busy);
        View roleBar = editor.findViewById(R.id.edit_role_bar);
        TextView roleValue = editor.findViewById(R.id.edit_role_value);
        switch (EnumOrdinals.ordinal(channelRole)) {
            case 1:
                roleBar.setVisibility(View.VISIBLE);
                roleValue.setText(R.string.status_relay_guest);
                break;
            case 2:
                roleBar.setVisibility(View.VISIBLE);
                roleValue.setText(editor.getContext().getText(R.string.status_relay_idle));
                break;
            case 3:
                roleBar.setVisibility(View.VISIBLE);
                roleValue.setText(R.string.status_relay_live);
                break;
            default:
                roleBar.setVisibility(View.GONE);
                break;
        }
        updateInputState(editor, absoluteIndex);
    }
}
