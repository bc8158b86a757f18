/*
 * Holds a list of status holders and a read index; hasMore reports whether the index is still
 * inside the list. The spec constructor builds the list by mapping each text's position ordinal to
 * a kind: 1 becomes 3, 2 becomes 4, 3 becomes 5, and anything else becomes 1.
 */
package app.live;

import app.util.EnumOrdinals;
import java.util.ArrayList;
import java.util.List;

public final class TextSegmentQueue {

    public final ArrayList items;
    public int index;

    public TextSegmentQueue(ArrayList taskItems) {
        this.items = taskItems;
    }

    public TextSegmentQueue(ConstraintSpec spec) {
        this.items = new ArrayList<>();
        int startId = spec.primary;
        // index starts at the spec's secondary value (its endId), not at 0.
        this.index = spec.secondary;

        for (TextCount textItem : (List<TextCount>) spec.data) {
            int type = 1;
            switch (EnumOrdinals.ordinal(textItem.position)) {
                case 1:
                    type = 3;
                    break;
                case 2:
                    type = 4;
                    break;
                case 3:
                    type = 5;
                    break;
                default:
                    type = 1;
                    break;
            }
            // Each holder keeps the item's length and text alongside the mapped kind.
            this.items.add(new CustomerStatusHolder(type, textItem.length, textItem.text));
        }
    }

    /**
     * Takes the full text and a length already consumed, counted in code points. If text is left,
     * it returns kind 3 with the remaining count; for example, 10 code points with length 4 gives
     * 6. Otherwise it returns count 0, with kind 2 if the given holder was kind 2 or 3, and kind 1
     * if not.
     */
    public static CustomerStatusHolder splitSegment(CustomerStatusHolder customerStatusHolder, String text, int length) {
        int remaining = AudioUtils.codePointLength(text) - length;
        if (remaining > 0) {
            return new CustomerStatusHolder(3, remaining, text);
        }
        boolean isLastPart = customerStatusHolder.kind == 3 || customerStatusHolder.kind == 2;
        return new CustomerStatusHolder(isLastPart ? 2 : 1, 0, text);
    }

    public boolean hasMore() {
        return index < items.size();
    }
}
