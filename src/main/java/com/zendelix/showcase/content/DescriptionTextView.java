/*
 * Shows a description text with an optional "read more" button and copies the text to the
 * clipboard on a long press. The line cap comes from the XML maxLines attribute. The button's
 * visibility is decided in updateReadMoreVisibility in this order: the hideReadMore flag, then the
 * showReadMore flag, then a deferred layout check in checkEllipsized. configureReadMore sets both
 * flags and the click listener, then runs that update.
 */
package com.zendelix.showcase.content;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.gozo.R;

import app.ui.fragments.TextViewHelper;

import app.extensions.ClipboardUtilsKt;

public class DescriptionTextView extends ConstraintLayout {

  public TextView descriptionText;
  public Button readMoreButton;

  public boolean showReadMore;
  public boolean hideReadMore;

  public DescriptionTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews(context, attrs);
  }

  private void initViews(final Context context, AttributeSet attrs) {

    inflate(context, R.layout.view_description_text, this);

    descriptionText = (TextView) findViewById(R.id.description_text);
    readMoreButton = (Button) findViewById(R.id.description_button_read_more);
    // The button is hidden at runtime until a visibility check shows it, but stays visible in the
    // layout editor preview.
    if (!isInEditMode()) {
      readMoreButton.setVisibility(View.GONE);
    }

    if (attrs != null) {
      // Only android:maxLines is requested, so it sits at index 0; when it is absent the default
      // of Integer.MAX_VALUE means there is no line cap.
      TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxLines });
      int maxLines = a.getInt(0, Integer.MAX_VALUE);
      descriptionText.setMaxLines(maxLines);
      a.recycle();
    } else {
      descriptionText.setMaxLines(Integer.MAX_VALUE);
    }
    descriptionText.setOnLongClickListener(v -> copyTextOnLongClick(context, v));
    showReadMore = false;
  }


  /**
   * hideReadMore takes priority over showReadMore. With neither flag set, the ellipsis check is
   * posted to the text view so that it runs after a layout pass, when getLayout() is more likely
   * to be available.
   */
  public final void updateReadMoreVisibility() {
    if (hideReadMore) {
      readMoreButton.setVisibility(GONE);
    } else if (showReadMore) {
      readMoreButton.setVisibility(VISIBLE);
    } else {
      descriptionText.post(this::checkEllipsized);
    }
  }

  public void linkifyText() {
    if (descriptionText != null) {
      TextViewHelper.setupLinks(descriptionText);
    }
  }

  /**
   * The text counts as cut off if the layout has more lines than maxLines (for example 5 lines
   * against a cap of 3) or if any line reports ellipsized characters. A null layout leaves the
   * button as it is.
   */
  public final void checkEllipsized() {
    if (descriptionText != null) {
      Layout layout = descriptionText.getLayout();
      if (layout != null) {

        int lines = layout.getLineCount();
        int maxLines = descriptionText.getMaxLines();
        boolean ellipsized = lines > maxLines;
        for (int i = 0; i < lines; i++) {
          int ellipsisCount = layout.getEllipsisCount(i);
          if (ellipsisCount > 0) {
            ellipsized = true;
            break;
          }
        }

        readMoreButton.setVisibility(ellipsized ? View.VISIBLE : View.GONE);
      }
    }
  }

  public final boolean copyTextOnLongClick(Context context, View v) {
    ClipboardUtilsKt.copyToClipboard(descriptionText.getText().toString(), context, true);

    // Returning true consumes the long press.
    return true;
  }

  /**
   * The flags are stored even when the button is missing, so a later updateReadMoreVisibility call
   * still sees them.
   */
  public void configureReadMore(OnClickListener listener, boolean showReadMore, boolean hideReadMore) {
    this.showReadMore = showReadMore;
    this.hideReadMore = hideReadMore;
    if (readMoreButton != null) {
      readMoreButton.setOnClickListener(listener);
      updateReadMoreVisibility();
    }

  }

  public CharSequence getText() {
    return descriptionText != null ? descriptionText.getText() : null;
  }

  public void setMaxLines(int maxlines) {
    if (descriptionText != null) {
      descriptionText.setMaxLines(maxlines);
    }
  }

  public void setText(CharSequence text) {
    if (descriptionText != null) {
      descriptionText.setText(text);
    }
  }
}
