/*
 * Comparator whose kind picks the element type: kind 0 orders tracks and any other kind orders
 * clone voices. Each comparison applies its tie-breakers in a fixed order.
 */
package app.live;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders two element types chosen by kind: 0 orders GaplessTrack using a QueueRanker key; any
 * other value orders CloneVoice using a voiceId-to-name map.
 */
public final class ItemComparator implements Comparator {
    public final int kind;
    public final Object context;

    public ItemComparator(int kind, Object context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                // The casts throw ClassCastException if the elements do not match the type
                // selected by kind.
                QueueRanker key = (QueueRanker) this.context;
                GaplessTrack left = (GaplessTrack) first;
                GaplessTrack right = (GaplessTrack) second;
                // Pinned tracks sort ahead of the rest.
                if (left.pinned != right.pinned) {
                    return left.pinned ? -1 : 1;
                }
                // 互动音频排在非互动音频之前。
                boolean leftBoundary = left.isInteractive();
                boolean rightBoundary = right.isInteractive();
                if (leftBoundary != rightBoundary) {
                    return leftBoundary ? -1 : 1;
                }
                // 其余依次按 key 比较、起始偏移和 token 排序。
                int compareValue = key.compareByKey(left, right);
                // Example: two unpinned, non-interactive tracks whose key comparison is equal,
                // with offsets 500 and 200. The track at 200 sorts first, and token decides only
                // when the offsets are also equal.
                return compareValue != 0
                        ? compareValue
                        : Long.compare(left.startOffset, right.startOffset) != 0
                            ? Long.compare(left.startOffset, right.startOffset)
                            : left.token.compareTo(right.token);
            }
            default: {
                Map voiceIdToName = (Map) this.context;
                CloneVoice left = (CloneVoice) first;
                CloneVoice right = (CloneVoice) second;
                // A null voice counts as catalogOrder Integer.MAX_VALUE, so null voices sort after
                // voices that have a smaller order.
                int compare = Integer.compare(
                        left == null ? Integer.MAX_VALUE : left.catalogOrder,
                        right == null ? Integer.MAX_VALUE : right.catalogOrder);
                if (compare == 0) {
                    String leftName;
                    if (left == null) {
                        leftName = "";
                    } else {
                        // The display name comes from the map, trimmed. When the map has no name
                        // for the id or the name is blank, the trimmed id is used instead.
                        leftName = ActivityHelper.nullToTrimmed((String) voiceIdToName.get(left.id));
                        if (leftName.isEmpty()) {
                            leftName = left.id.trim();
                        }
                    }
                    String rightName;
                    if (right == null) {
                        rightName = "";
                    } else {
                        rightName = ActivityHelper.nullToTrimmed((String) voiceIdToName.get(right.id));
                        if (rightName.isEmpty()) {
                            rightName = right.id.trim();
                        }
                    }
                    // Voices with equal catalogOrder compare first by the int that
                    // ActivityHelper.trailingNumber returns for each name, then by name ignoring
                    // case, then by trimmed id ignoring case.
                    compare = Integer.compare(
                            // 同序号时先按名称末尾数字，再按名称和 ID 排序。
                            ActivityHelper.trailingNumber(leftName), ActivityHelper.trailingNumber(rightName));
                    if (compare == 0) {
                        compare = leftName.compareToIgnoreCase(rightName);
                        if (compare == 0) {
                            compare = ActivityHelper.nullToTrimmed(left == null ? null : left.id)
                                    .compareToIgnoreCase(ActivityHelper.nullToTrimmed(right == null ? null : right.id));
                        }
                    }
                }
                return compare;
            }
        }
    }
}
