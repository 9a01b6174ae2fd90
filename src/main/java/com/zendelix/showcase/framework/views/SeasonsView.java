/*
 * Shows a twelve-month strip for a Season, naming each month in the local format and painting its
 * background from its own state and its neighbours' states. applyMode makes sure a Season is held
 * and chooses whether labels ignore taps or cycle state. It then redraws through setSeason. A tap
 * runs toggleMonth, which builds a new Season with nextState, redraws and notifies the listener.
 * setSeason hands each month and its neighbours to setMonthStates, which reduces them to flags for
 * styleMonthLabel. The colours stored by applyColors are read by every later draw.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.Season;

import androidx.core.content.ContextCompat;
import app.display.DimensionUtils;
import app.ui.fragments.Logger2;
import app.units.format.DateFormatter;
import app.units.format.FormatterFactory;

public class SeasonsView extends LinearLayout {

    /**
     * Null until applyMode or setSeason assigns it. applyMode fills it before it attaches click
     * handlers, so toggleMonth never reads it as null.
     */
    public Season season;
    /**
     * Labels in calendar order, index 0 for January through 11 for December. toggleMonth and
     * styleMonthLabel use the same index.
     */
    public TextView[] monthLabels;
    public SeasonListener listener;
    public LinearLayout legendLayout;
    /**
     * Set by applyColors and used as the multiply tint for both legend circles and for every month
     * background.
     */
    public int groupBColor;
    /**
     * Text colour for months in the YES or PARTLY state. All other months use gray.
     */
    public int groupBTextColor;
    public View secondLabel;
    public ImageView circleOne;
    public ImageView circleTwo;

    public SeasonsView(Context context) {
        super(context);
        this.initViews(context, null);
    }

    public SeasonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context, attrs);
    }

    /**
     * Called by both constructors. The findViewById lookups only work after inflate has added the
     * layout's children to this view. For index 0 to 11, formatMonth gives the shown text and
     * getMonthName gives the spoken description.
     */
    public final void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_seasons, this);

        TextView january = findViewById(R.id.text_jan);
        TextView february = findViewById(R.id.text_feb);
        TextView march = findViewById(R.id.text_mar);
        TextView april = findViewById(R.id.text_apr);
        TextView may = findViewById(R.id.text_may);
        TextView june = findViewById(R.id.text_jun);
        TextView july = findViewById(R.id.text_jul);
        TextView august = findViewById(R.id.text_aug);
        TextView september = findViewById(R.id.text_sep);
        TextView october = findViewById(R.id.text_oct);
        TextView november = findViewById(R.id.text_nov);
        TextView december = findViewById(R.id.text_dec);

        DateFormatter dateFormatter = FormatterFactory.create(context).createDateFormatter();

        january.setText(dateFormatter.formatMonth(0));
        february.setText(dateFormatter.formatMonth(1));
        march.setText(dateFormatter.formatMonth(2));
        april.setText(dateFormatter.formatMonth(3));
        may.setText(dateFormatter.formatMonth(4));
        june.setText(dateFormatter.formatMonth(5));
        july.setText(dateFormatter.formatMonth(6));
        august.setText(dateFormatter.formatMonth(7));
        september.setText(dateFormatter.formatMonth(8));
        october.setText(dateFormatter.formatMonth(9));
        november.setText(dateFormatter.formatMonth(10));
        december.setText(dateFormatter.formatMonth(11));

        january.setContentDescription(dateFormatter.getMonthName(0));
        february.setContentDescription(dateFormatter.getMonthName(1));
        march.setContentDescription(dateFormatter.getMonthName(2));
        april.setContentDescription(dateFormatter.getMonthName(3));
        may.setContentDescription(dateFormatter.getMonthName(4));
        june.setContentDescription(dateFormatter.getMonthName(5));
        july.setContentDescription(dateFormatter.getMonthName(6));
        august.setContentDescription(dateFormatter.getMonthName(7));
        september.setContentDescription(dateFormatter.getMonthName(8));
        october.setContentDescription(dateFormatter.getMonthName(9));
        november.setContentDescription(dateFormatter.getMonthName(10));
        december.setContentDescription(dateFormatter.getMonthName(11));

        // This order must match the month indices used by setSeason and toggleMonth.
        this.monthLabels = new TextView[]{january, february, march, april, may, june, july, august, september, october, november, december};
        this.legendLayout = findViewById(R.id.seasons_legend);

        this.secondLabel = findViewById(R.id.seasons_view_second_label);
        this.circleOne = findViewById(R.id.circle_one);
        this.circleTwo = findViewById(R.id.circle_two);
        // Dims the second legend circle by a fixed alpha. Its colour is set later by applyColors.
        this.circleTwo.setAlpha(0.48000002f);

        // Resolves the default colours now, so groupBColor is set before any label is drawn.
        this.applyColors(R.color.customer_colors__group_b_text, R.color.customer_colors__group_b);
    }

    /**
     * The season argument is used only when no season is held yet. Otherwise the current state is
     * kept and the argument is ignored. If both are null, every month starts as NO. The return
     * value is the season actually shown.
     */
    public Season applyMode(Mode mode, Season season) {
        if (this.season == null && season != null) {
            this.season = season;
        } else if (this.season == null) {
            this.season = Season.builder().january(Season.State.NO).february(Season.State.NO).march(Season.State.NO).april(Season.State.NO).may(Season.State.NO).june(Season.State.NO).july(Season.State.NO)
                    .august(Season.State.NO).september(Season.State.NO).october(Season.State.NO).november(Season.State.NO).december(Season.State.NO).build();
        }

        // Converts 8 dp to pixels. It is applied as top and bottom padding on tappable labels.
        int paddingHorizontally = DimensionUtils.dpToPixelSize(getContext(), 8.0f);

        //reset everything to default
        setSecondLabelVisible(false);

        switch (mode) {

            // Removes every click listener so taps do nothing. Label padding is left as it was.
            case STATIC:
                this.applyColors(R.color.customer_colors__group_b_text, R.color.customer_colors__group_b);
                for (TextView monthLabel : monthLabels) {
                    monthLabel.setOnClickListener(null);
                    setSecondLabelVisible(true);
                }
                break;

            // Falls through into TWO_STATE_TOGGLE after showing the second label. Both toggle
            // modes share the colour and click setup and differ only inside nextState.
            case THREE_STATE_TOGGLE:
                setSecondLabelVisible(true);
            case TWO_STATE_TOGGLE:
                this.applyColors(R.color.customer_colors__group_b_text, R.color.customer_colors__group_b);
                for (int i = 0; i < monthLabels.length; i++) {
                    final int monthIndex = i;
                    monthLabels[i].setPadding(0, paddingHorizontally, 0, paddingHorizontally);
                    // Each lambda captures its own copy of the index and the mode, so later taps
                    // cycle by the mode in force when applyMode ran.
                    monthLabels[i].setOnClickListener((v) -> toggleMonth(monthIndex, mode, v));
                }
                break;
        }

        // Redraws every label from the held season, because the switch above changes listeners and
        // colours but no backgrounds.
        setSeason(this.season);
        return this.season;
    }

    public void setLegendVisible(boolean visible) {
        if (visible) {
            this.legendLayout.setVisibility(VISIBLE);
        } else {
            this.legendLayout.setVisibility(GONE);
        }
    }

    public void setSecondLabelVisible(boolean visible) {
        if (visible) {
            this.secondLabel.setVisibility(VISIBLE);
        } else {
            this.secondLabel.setVisibility(GONE);
        }
    }

    /**
     * Copies the current season with one month replaced by nextState's result. It then redraws all
     * months, because each neighbour's shape depends on this month, and calls the listener if one
     * is set. An index outside 0 to 11 leaves the season unchanged but still redraws and notifies.
     */
    public final void toggleMonth(int monthIndex, Mode mode, View v) {
        switch (monthIndex) {
            case 0:
                this.season = this.season.newBuilder().january(nextState(mode, this.season.getJanuary())).build();
                break;
            case 1:
                this.season = this.season.newBuilder().february(nextState(mode, this.season.getFebruary())).build();
                break;
            case 2:
                this.season = this.season.newBuilder().march(nextState(mode, this.season.getMarch())).build();
                break;
            case 3:
                this.season = this.season.newBuilder().april(nextState(mode, this.season.getApril())).build();
                break;
            case 4:
                this.season = this.season.newBuilder().may(nextState(mode, this.season.getMay())).build();
                break;
            case 5:
                this.season = this.season.newBuilder().june(nextState(mode, this.season.getJune())).build();
                break;
            case 6:
                this.season = this.season.newBuilder().july(nextState(mode, this.season.getJuly())).build();
                break;
            case 7:
                this.season = this.season.newBuilder().august(nextState(mode, this.season.getAugust())).build();
                break;
            case 8:
                this.season = this.season.newBuilder().september(nextState(mode, this.season.getSeptember())).build();
                break;
            case 9:
                this.season = this.season.newBuilder().october(nextState(mode, this.season.getOctober())).build();
                break;
            case 10:
                this.season = this.season.newBuilder().november(nextState(mode, this.season.getNovember())).build();
                break;
            case 11:
                this.season = this.season.newBuilder().december(nextState(mode, this.season.getDecember())).build();
                break;
            default:
                break;
        }

        setSeason(this.season);

        if (this.listener != null) {
            this.listener.onSeasonChanged(this.season);
        }
    }

    /**
     * A null state becomes NO in any mode. Two-state toggles NO to YES and YES to NO, and sends
     * PARTLY to NO. Three-state cycles NO, YES, PARTLY, then back to NO, so a tap on a YES month
     * gives PARTLY. Any other mode, such as STATIC, is logged and gives null.
     */
    public final Season.State nextState(Mode mode, Season.State currentState) {
        if (currentState == null) {
            return Season.State.NO;
        } else if (mode == Mode.TWO_STATE_TOGGLE) {
            switch (currentState) {
                case YES:
                    return Season.State.NO;
                case NO:
                    return Season.State.YES;
                default:
                    return Season.State.NO;
            }
        } else if (mode == Mode.THREE_STATE_TOGGLE) {
            switch (currentState) {
                case YES:
                    return Season.State.PARTLY;
                case NO:
                    return Season.State.YES;
                case PARTLY:
                    return Season.State.NO;
                default:
                    return Season.State.NO;
            }
        } else {
            Logger2.log(getClass().getName(), "The current SeasonsView.Mode '" + mode.toString() + "' is not supported yet!");
        }

        return null;
    }

    /**
     * Resolves both colour ids into the shared fields and tints the legend circles. Month labels
     * only pick up the new colours at the next setSeason.
     */
    public final void applyColors(int textColorId, int colorId) {
        this.groupBColor = ContextCompat.getColor(getContext(), colorId);
        this.groupBTextColor = ContextCompat.getColor(getContext(), textColorId);

        this.circleOne.setColorFilter(this.groupBColor, PorterDuff.Mode.MULTIPLY);
        this.circleTwo.setColorFilter(this.groupBColor, PorterDuff.Mode.MULTIPLY);
    }

    public void setListener(SeasonListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the season and restyles all twelve labels, so a null season fails on the first
     * getter. June gets no next neighbour and July no previous one. January to June and July to
     * December are therefore shaped as two separate runs, and YES in both June and July is drawn
     * as two run ends.
     */
    public void setSeason(Season season) {
        this.season = season;

        setMonthStates(0, season.getJanuary(), null, season.getFebruary());
        setMonthStates(1, season.getFebruary(), season.getJanuary(), season.getMarch());
        setMonthStates(2, season.getMarch(), season.getFebruary(), season.getApril());
        setMonthStates(3, season.getApril(), season.getMarch(), season.getMay());
        setMonthStates(4, season.getMay(), season.getApril(), season.getJune());
        setMonthStates(5, season.getJune(), season.getMay(), null);
        setMonthStates(6, season.getJuly(), null, season.getAugust());
        setMonthStates(7, season.getAugust(), season.getJuly(), season.getSeptember());
        setMonthStates(8, season.getSeptember(), season.getAugust(), season.getOctober());
        setMonthStates(9, season.getOctober(), season.getSeptember(), season.getNovember());
        setMonthStates(10, season.getNovember(), season.getOctober(), season.getDecember());
        setMonthStates(11, season.getDecember(), season.getNovember(), null);
    }

    /**
     * A null or NO state gives false for both flags, so a missing neighbour is drawn the same as a
     * NO neighbour.
     */
    public final void setMonthStates(int monthIndex, Season.State state, Season.State previousState, Season.State nextState) {
        boolean yes = state != null && state == Season.State.YES;
        boolean partly = state != null && state == Season.State.PARTLY;
        boolean previousYes = previousState != null && previousState == Season.State.YES;
        boolean previousPartly = previousState != null && previousState == Season.State.PARTLY;
        boolean nextYes = nextState != null && nextState == Season.State.YES;
        boolean nextPartly = nextState != null && nextState == Season.State.PARTLY;
        styleMonthLabel(monthIndex, yes, partly, previousYes, previousPartly, nextYes, nextPartly);
    }

    /**
     * YES months get an opaque tint and PARTLY months get alpha 153, from (int)(255 * 0.6). Every
     * other month gets gray text and no background. The shape depends on both neighbours and on
     * the is_right_to_left resource. For example, February YES with January NO and March YES takes
     * the nextYes branch under no previous fill. That branch picks label_half_left in a
     * left-to-right layout and label_half_right in a right-to-left one.
     */
    public final void styleMonthLabel(int monthIndex, boolean yes, boolean partly, boolean previousYes, boolean previousPartly, boolean nextYes, boolean nextPartly) {
        TextView monthLabel = monthLabels[monthIndex];
        boolean rightToLeft = getContext().getResources().getBoolean(R.bool.is_right_to_left);
        int gray = ContextCompat.getColor(getContext(), R.color.oa_gray);
        float alphaFactorFloat = 0.6f;
        int alpha = (int) (255 * alphaFactorFloat);

        if (yes) {
            if (previousYes) {
                if (nextYes) {
                    setLabelBackground(monthLabel, R.drawable.label_full, groupBColor, 255);
                } else if (nextPartly) {
                    if (rightToLeft) {
                        setLabelBackground(monthLabel, R.drawable.label_half_left_transparent, groupBColor, 255);
                    } else {
                        setLabelBackground(monthLabel, R.drawable.label_half_right_transparent, groupBColor, 255);
                    }
                } else {
                    if (rightToLeft) {
                        setLabelBackground(monthLabel, R.drawable.label_half_left, groupBColor, 255);
                    } else {
                        setLabelBackground(monthLabel, R.drawable.label_half_right, groupBColor, 255);
                    }
                }
            } else if (previousPartly) {
                if (nextYes) {
                    if (rightToLeft) {
                        setLabelBackground(monthLabel, R.drawable.label_half_right_transparent, groupBColor, 255);
                    } else {
                        setLabelBackground(monthLabel, R.drawable.label_half_left_transparent, groupBColor, 255);
                    }
                } else if (nextPartly) {
                    setLabelBackground(monthLabel, R.drawable.label_oval_transparent, groupBColor, 255);
                } else {
                    if (rightToLeft) {
                        setLabelBackground(monthLabel, R.drawable.label_oval_right_transparent, groupBColor, 255);
                    } else {
                        setLabelBackground(monthLabel, R.drawable.label_oval_left_transparent, groupBColor, 255);
                    }
                }
            } else {
                if (nextYes) {
                    if (rightToLeft) {
                        setLabelBackground(monthLabel, R.drawable.label_half_right, groupBColor, 255);
                    } else {
                        setLabelBackground(monthLabel, R.drawable.label_half_left, groupBColor, 255);
                    }
                } else if (nextPartly) {
                    if (rightToLeft) {
                        setLabelBackground(monthLabel, R.drawable.label_oval_left_transparent, groupBColor, 255);
                    } else {
                        setLabelBackground(monthLabel, R.drawable.label_oval_right_transparent, groupBColor, 255);
                    }
                } else {
                    setLabelBackground(monthLabel, R.drawable.label_oval, groupBColor, 255);
                }
            }

            monthLabel.setTextColor(groupBTextColor);
        } else if (partly) {
            if (previousYes || previousPartly) {
                if (nextYes || nextPartly) {
                    setLabelBackground(monthLabel, R.drawable.label_full, groupBColor, alpha);
                } else {
                    if (rightToLeft) {
                        setLabelBackground(monthLabel, R.drawable.label_half_left, groupBColor, alpha);
                    } else {
                        setLabelBackground(monthLabel, R.drawable.label_half_right, groupBColor, alpha);
                    }
                }
            } else {
                if (nextYes || nextPartly) {
                    if (rightToLeft) {
                        setLabelBackground(monthLabel, R.drawable.label_half_right, groupBColor, alpha);
                    } else {
                        setLabelBackground(monthLabel, R.drawable.label_half_left, groupBColor, alpha);
                    }
                } else {
                    setLabelBackground(monthLabel, R.drawable.label_oval, groupBColor, alpha);
                }
            }

            monthLabel.setTextColor(groupBTextColor);
        } else {
            monthLabel.setTextColor(gray);
            monthLabel.setBackground(null);
        }
    }

    /**
     * Loads the drawable by resource id on each call, tints it with multiply and applies an alpha
     * from 0 to 255 before setting it as the background.
     */
    public final void setLabelBackground(TextView view, int drawableResId, int color, int alpha) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), drawableResId);
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        drawable.setAlpha(alpha);
        view.setBackground(drawable);
    }

    /**
     * STATIC leaves labels untappable. The two toggle modes differ only in the cycle nextState
     * follows.
     */
    public enum Mode {
        STATIC,
        TWO_STATE_TOGGLE,
        THREE_STATE_TOGGLE;

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static Mode[] allModes() {
            return new Mode[]{
                    STATIC,
                    TWO_STATE_TOGGLE,
                    THREE_STATE_TOGGLE
            };
        }
    }

    /**
     * Called by toggleMonth after each tap, once the new Season has been drawn.
     */
    public interface SeasonListener {
        void onSeasonChanged(Season season);
    }

}
