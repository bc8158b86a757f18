/*
 * Immutable set of four label strings, where null becomes an empty string for every field except
 * thirdText.
 */
package app.live;

public final class LabelSet {
    public final String firstText;
    public final String secondText;
    public final String thirdText;
    public final String fourthText;

    public LabelSet(
            String firstText,
            String secondText,
            String thirdText,
            String fourthText
    ) {
        this.firstText = firstText == null ? "" : firstText;
        this.secondText = secondText == null ? "" : secondText;
        // thirdText is stored as given, so it is the only field that may be null.
        this.thirdText = thirdText;
        this.fourthText = fourthText == null ? "" : fourthText;
    }

}
