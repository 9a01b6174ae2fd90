/*
 * Constant holder that exposes the app's R.styleable attribute arrays under one class, so other
 * code can pass them to obtainStyledAttributes; it cannot be instantiated.
 */
package app.shell;

import com.zendelix.gozo.R;

/** Attribute sets (declare-styleable) of the app's custom views. */
public final class StyleableIds {
    /**
     * Each field references the R array itself rather than a copy.
     */
    public static final int[] CardTextView = R.styleable.CardTextView;
    public static final int[] ChipView = R.styleable.ChipView;
    public static final int[] OoiSnippetViewStyle = R.styleable.OoiSnippetViewStyle;
    public static final int[] PercentageView = R.styleable.PercentageView;
    public static final int[] PropertyView = R.styleable.PropertyView;
    public static final int[] RatingView = R.styleable.RatingView;
    public static final int[] ViewFakeDatePicker = R.styleable.ViewFakeDatePicker;
    public static final int[] headerDescriptionAttrs = R.styleable.headerDescriptionAttrs;

    /**
     * Private, so no instances can be made.
     */
    private StyleableIds() {
    }
}
