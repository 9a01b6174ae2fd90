/*
 * Shows a horizontal bar split into two coloured child Views whose layout weights sum to 1, with
 * the first child taking percentage/100 of the width. initViews builds both children from XML
 * attributes, using resource colours as fallbacks. setPercentage and setColorOne/setColorTwo then
 * change those children in place by index 0 and 1. They depend on initViews having added them
 * first.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zendelix.gozo.R;

import androidx.core.content.ContextCompat;
import app.shell.StyleableIds;

/**
 * Shows a percentage bar. Has a two-part background, with the width of each part depending on the percentage.
 */

public class PercentageView extends LinearLayout {

    public PercentageView(Context context) {
        super(context);
        initViews(context, null);
    }

    public PercentageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public final void initViews(Context context, AttributeSet attrs) {
        int percentage = 0;
        int colorOne = 0;
        int colorTwo = 0;
        float firstPart = 0;
        float secondPart = 0;

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.PercentageView);

            // attribute indices: 2 = percentage, 0 = first color, 1 = second color
            percentage = typedArray.getInt(2, 0);
            // Values above 100 are capped, so for example 150 gives a full first part and an empty
            // second part.
            percentage = Math.min(percentage, 100);

            colorOne = typedArray.getColor(0, 0);
            colorTwo = typedArray.getColor(1, 0);

            typedArray.recycle();
        }

        // Example: percentage 30 gives firstPart 0.3 and secondPart 0.7. With weightSum 1 and zero
        // widths, the children take 30% and 70% of the width.
        firstPart = percentage / 100f;
        secondPart = 1.0f - firstPart;

        setWeightSum(1.0f);
        View viewOne = new View(context);
        LayoutParams paramsOne = new LayoutParams(0, LayoutParams.MATCH_PARENT, firstPart);
        // A colour of 0 is also the default when the attribute is absent, so it counts as unset
        // and falls back to the resource colour.
        if (colorOne != 0) {
            viewOne.setBackgroundColor(colorOne);
        }
        else {
            viewOne.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.percentage_color_one));
        }

        View viewTwo = new View(context);
        LayoutParams paramsTwo = new LayoutParams(0, LayoutParams.MATCH_PARENT, secondPart);
        if (colorTwo != 0) {
            viewTwo.setBackgroundColor(colorTwo);
        }
        else {
            viewTwo.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.percentage_color_two));
        }
        // This order fixes the child indices 0 and 1 that setPercentage and the colour setters
        // rely on.
        addView(viewOne, paramsOne);
        addView(viewTwo, paramsTwo);
    }

    public void setPercentage(int percentage) {
        float firstPart = 0;
        float secondPart = 0;

        // Same cap and weight calculation as initViews, applied to the existing children.
        percentage = Math.min(percentage, 100);
        firstPart = percentage / 100f;
        secondPart = 1.0f - firstPart;

        View first = getChildAt(0);
        View second = getChildAt(1);
        LayoutParams firstParams = (LayoutParams) first.getLayoutParams();
        LayoutParams secondParams = (LayoutParams) second.getLayoutParams();
        firstParams.weight = firstPart;
        secondParams.weight = secondPart;
        // Setting the params again makes the layout pick up the new weights.
        first.setLayoutParams(firstParams);
        second.setLayoutParams(secondParams);
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it through ContextCompat.
     */
    public void setColorOne(int colorResource) {
        getChildAt(0).setBackgroundColor(ContextCompat.getColor(getContext(), colorResource));
    }

    public void setColorTwo(int colorResource) {
        getChildAt(1).setBackgroundColor(ContextCompat.getColor(getContext(), colorResource));
    }
}
