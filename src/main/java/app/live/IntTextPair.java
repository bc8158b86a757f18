/*
 * Holds a number with an optional text. The three-argument constructor uses the variant to choose
 * whether a null text is kept or replaced with "".
 */
package app.live;

public final class IntTextPair {
    public final int number;
    public final String text;

    /**
     * Stores text exactly as given, so here it may be null.
     */
    public IntTextPair(String text, int number) {
        this.text = text;
        this.number = number;
    }

    public IntTextPair(int number, int variant, String text) {
        // Variant 2 keeps a null text; every other variant stores "" instead
        switch (variant) {
            case 1:
                this.number = number;
                this.text = text == null ? "" : text;
                return;
            case 2:
                this.number = number;
                this.text = text;
                return;
            case 3:
                this.number = number;
                this.text = text == null ? "" : text;
                return;
            default:
                this.number = number;
                this.text = text == null ? "" : text;
                return;
        }
    }
}
