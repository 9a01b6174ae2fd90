/*
 * Row made of a text label and six circle images that show a rating from 0 to 6. Circles up to the
 * rating take the active colour and the rest a grey. Setting a listener makes the row interactive:
 * it swaps the label and circle widths, pads the circles, and lets a tap choose a rating, report
 * it and repaint.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;

import com.zendelix.gozo.R;

import androidx.core.content.ContextCompat;
import app.display.DimensionUtils;

public class ClassificationView extends LinearLayout {

    public interface ClassificationListener {
        void onSelected(int value);
    }

    public int activeColorRes;
    /**
     * Rating used by colorForCircle, with circles numbered from 1.
     */
    public int classification = 0;
    public ImageView[] circles;
    public LinearLayout circleGroup;
    public boolean interactive = false;
    public ClassificationListener listener;
    public TextView labelView;
    /**
     * Last rating chosen by tapping, -1 before any tap; setClassification does not change it.
     */
    public int selectedIndex = -1;

    public ClassificationView(Context context) {
        super(context);
        init(context, null);
    }

    public ClassificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Circle k is active when k is at most the rating. At rating 3, circles 1 to 3 are coloured
     * and 4 to 6 grey; at 0 all are grey.
     */
    public final @ColorInt
    int colorForCircle(int k) {
        return ContextCompat.getColor(getContext(), k <= classification ? activeColorRes : R.color.oa_gray_e7);
    }

    public final void init(Context context, AttributeSet attrs) {

        inflate(context, R.layout.view_classification, this);

        circles = new ImageView[]{ //
                findViewById(R.id.circle_one), //
                findViewById(R.id.circle_two), //
                findViewById(R.id.circle_three), //
                findViewById(R.id.circle_four), //
                findViewById(R.id.circle_five), //
                findViewById(R.id.circle_six)};

        activeColorRes = R.color.customer_colors__group_b;

        circleGroup = findViewById(R.id.classification_view_circle_group);
        labelView = findViewById(R.id.classification_view_text_label);
        // Weights split the row, 70 percent for the label and 30 for the circles; interactive mode
        // swaps them.
        labelView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.7f));
        circleGroup.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.3f));

        // Reads only the text attribute; with null attrs no value is found, so the label is left
        // alone.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence text = typedArray.getText(0);
        if (text != null) {
            labelView.setText(text.toString());
        }

        typedArray.recycle();
    }

    /**
     * Takes effect at the next repaint by setClassification or setInteractive; circles already
     * drawn keep their colour.
     */
    public void setActiveColor(@ColorRes int colorRes) {
        activeColorRes = colorRes;
    }

    public void setClassification(int classification) {
        // Out-of-range values such as -1 or 7 hide every circle and leave the stored rating
        // unchanged. Valid values show and repaint all six.
        if (classification >= 0 && classification <= 6) {
            this.classification = classification;
            for (int i = 0; i < circles.length; i++) {
                circles[i].setVisibility(VISIBLE);
                circles[i].setColorFilter(colorForCircle(i + 1), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            for (final ImageView imageView : circles) {
                imageView.setVisibility(GONE);
            }
        }
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;

        if (interactive) {
            circleGroup.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.7f));
            labelView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.3f));
            int padding = DimensionUtils.dpToPixelSize(getContext(), 14f);
            setActiveColor(R.color.customer_colors__group_b);

            for (int i = 0; i < circles.length; i++) {
                final int position = i + 1;
                circles[i].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the circle already selected clears the rating to 0, and any
                        // other tap selects that circle. For example, tapping circle 4 twice
                        // reports 4 and then 0. The listener is read at tap time and told before
                        // the repaint.
                        selectedIndex = selectedIndex == position ? 0 : position;
                        if (listener != null) {
                            listener.onSelected(selectedIndex);
                        }

                        setClassification(selectedIndex);
                    }
                });

                // Vertical 14dp padding enlarges each circle's tap area.
                circles[i].setPadding(0, padding, 0, padding);
                circles[i].setColorFilter(colorForCircle(i + 1), PorterDuff.Mode.MULTIPLY);
            }

        } else {
            labelView.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.7f));
            circleGroup.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.3f));
            setActiveColor(R.color.customer_colors__group_b);

            for (int i = 0; i < circles.length; i++) {
                // Removing the click listeners makes the circles ignore taps.
                circles[i].setOnClickListener(null);
                circles[i].setColorFilter(colorForCircle(i + 1), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    public void setListener(ClassificationListener listener) {
        // Interactive mode follows whether a listener is given, so passing null turns it off.
        setInteractive(listener != null);
        this.listener = listener;
    }

    public void setTextLabel(String text) {
        labelView.setText(text);
    }
}
