/*
 * Immutable window size plus insets and padding that yields the usable content width and height,
 * never smaller than a minimum plus padding.
 */
package app.live;

public final class LayoutBounds {

    public final int width;

    public final int height;

    public final int minContentWidth;

    public final int minContentHeight;

    public final int rightInset;

    public final int bottomInset;

    public final int leftInset;

    public final int topInset;

    public final int padding;

    public LayoutBounds(int width, int height, int minContentWidth, int minContentHeight, int rightInset, int bottomInset, int leftInset, int topInset, int padding) {
        this.width = width;
        this.height = height;
        // Minimums, insets and padding are clamped to at least 0; width and height are kept as
        // given.
        this.minContentWidth = Math.max(0, minContentWidth);
        this.minContentHeight = Math.max(0, minContentHeight);
        this.rightInset = Math.max(0, rightInset);
        this.bottomInset = Math.max(0, bottomInset);
        this.leftInset = Math.max(0, leftInset);
        this.topInset = Math.max(0, topInset);
        this.padding = Math.max(0, padding);
    }

    public final int contentWidth() {
        int available = width - rightInset - leftInset;
        // Example: width 1080, insets 0 and 40, padding 32 and minimum 200 give max(232, 1008) =
        // 1008; if the insets exceed the width, the floor of 232 wins.
        return Math.max(minContentWidth + padding, available - padding);
    }

    public final int contentHeight() {
        int available = height - bottomInset - topInset;
        return Math.max(minContentHeight + padding, available - padding);
    }

    public final boolean isLandscape() {
        // A square size counts as not landscape.
        return width > height;
    }
}
