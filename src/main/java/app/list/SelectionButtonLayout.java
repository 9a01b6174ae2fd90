/*
 * A vertical list of SelectionButton rows and plain divider views, all built in code rather than
 * from XML children. The add methods chain into each other, each filling in one default, and end
 * in createAndAddButton. The defaults are a count of -1 for no count, an indent of 0 for none, and
 * the gray divider colour. The layout hides itself on creation outside the editor, so callers must
 * make it visible after adding rows. updateDividers recolours the buttons already added, so it
 * belongs after the last add.
 */
package app.list;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.zendelix.framework.views.SelectionButton;
import com.zendelix.gozo.R;

import androidx.core.content.ContextCompat;
import app.duration.ResourceTextBuilder;
import app.display.DimensionUtils;

public class SelectionButtonLayout extends LinearLayout
{
	public SelectionButtonLayout(Context context)
	{
		super(context);

		initView(context, null);
	}

	public SelectionButtonLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initView(context, attrs);
	}

	/**
	 * Outside the layout editor the view starts GONE; in the editor it stays visible so previews
	 * can show it.
	 */
	private void initView(Context context, AttributeSet attrs)
	{
		setOrientation(LinearLayout.VERTICAL);

		if (!isInEditMode()) {
			setVisibility(View.GONE);
		}
	}

	public SelectionButton addButtonFromResource(int titleResId)
	{
		return addButton(getContext().getString(titleResId));
	}

	public SelectionButton addButton(String title)
	{
		return addButtonWithCount(title, -1);
	}

	public SelectionButton addButtonWithCount(String title, int count)
	{
		return addButtonWithCountAndIndent(title, count, 0);
	}

	public SelectionButton addButtonWithCountAndIndent(String title, int count, int leftMarginDp)
	{
		return createAndAddButton(title, count, leftMarginDp, R.color.oa_gray_divider);
	}

	/**
	 * Creates a {@link SelectionButton} and adds it to this layout.
	 *
	 * @param title {@link SelectionButton#setText(String)}
	 * @param count {@link SelectionButton#setCountText(String, String)}
	 * @param leftMarginDp {@link SelectionButton#setIndent(int, int)}
	 * @param dividerColor {@link SelectionButton#setDividerColor(Drawable)}
	 * @return an instance of {@link SelectionButton}
	 */
	public SelectionButton createAndAddButton(String title, int count, int leftMarginDp, @ColorRes int dividerColor)
	{
		SelectionButton button = new SelectionButton(getContext());
		// Each button gets a freshly generated id rather than one from resources.
		button.setId(View.generateViewId());
		button.setText(title);
		button.setDividerColor(new ColorDrawable(ContextCompat.getColor(getContext(), dividerColor)));

		// -1 is the only value meaning no count. Any other value, including 0, shows the number
		// and its plural label; for example, 3 sets "3" and the quantity string for 3.
		if (count != -1) {
			String countText = ResourceTextBuilder.createWithQuantity(getContext(), R.plurals.entry_quantity, count).getText();
			button.setCountText(Integer.toString(count), countText);
		}

		// Only a nonzero indent is applied, so 0 keeps the button's default layout.
		if (leftMarginDp != 0) {
			button.setIndent(leftMarginDp, Gravity.CENTER_VERTICAL);
		}

		// Inserting at getChildCount() appends the button below every existing child.
		addView(button, getChildCount(), new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));

		return button;
	}

	public SelectionButton addButtonResWithIndent(int titleResId, int leftMarginDp)
	{
		return addButtonWithCountAndIndent(getContext().getString(titleResId), -1, leftMarginDp);
	}

	/**
	 * Adds a 1dp gray divider at the given child index, or at the end when row is -1.
	 */
	public void addDivider(int row)
	{
		addDividerView(R.color.oa_gray_divider, row, 1);
	}

	/**
	 * dividerColor is a colour resource id, and the height is converted from dp to pixels.
	 */
	public void addDividerView(int dividerColor, int row, int heightInDp)
	{
		View divider = new View(getContext());
		divider.setId(View.generateViewId());
		divider.setBackgroundColor(ContextCompat.getColor(getContext(), dividerColor));

		// -1 appends the divider; any other row inserts it at that child index, shifting later
		// children down.
		if (row == -1) {
			addView(divider, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPixelSize(getContext(), heightInDp)));
		} else {
			addView(divider, row, new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPixelSize(getContext(), heightInDp)));
		}
	}

	/**
	 * Walks children from last to first, so the first SelectionButton met is the bottom-most one.
	 * Only that button gets lastDividerColor; every other button gets dividerColor, and plain
	 * divider views are skipped. For example, three buttons give the bottom one lastDividerColor
	 * and the upper two dividerColor. Both colours are resource ids.
	 */
	public void updateDividers(int dividerColor, int lastDividerColor, int trailingMarginDp)
	{
		boolean firstDivider = true;
		int childCount = getChildCount();
		for (int i = childCount - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child instanceof SelectionButton) {
				SelectionButton button = (SelectionButton) child;
				button.setDividerColor(new ColorDrawable(ContextCompat.getColor(getContext(), firstDivider ? lastDividerColor : dividerColor)));
				firstDivider = false;

				// A margin of 0 or less leaves each button's existing divider margin unchanged.
				if (trailingMarginDp > 0) {
					button.setDividerHorizontalMargin(trailingMarginDp);
				}
			}
		}
	}

}
