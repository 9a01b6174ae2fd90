/*
 * Wraps a floating action button that shows a compass icon and a rotating overlay image. It
 * shrinks the button into a smaller rounded shape while the map is rotated and restores it when
 * the rotation returns to a multiple of 360. initView inflates the layout, looks up the children
 * and records the button's starting shape, so it must run before any other method touches fab,
 * fabIcon or outerImageView. setMapRotation drives the flow: it positions and shows the overlay,
 * rotates it and then calls expand or shrink. Those two share the shrunk flag, so each change of
 * state animates once.
 */
package com.zendelix.showcase.map;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.zendelix.gozo.R;

import app.display.DimensionUtils;

public class FabCompass extends FrameLayout {
  public FloatingActionButton fab;
  public ImageView fabIcon;
  public ImageView outerImageView;
  public Rect fabMargins;
  /**
   * Shape that expand restores. It is taken from the inflated button and, for the mini layout,
   * replaced by a copy with larger corners.
   */
  public ShapeAppearanceModel defaultShape;
  /**
   * Guards shrink and expand so that repeated calls with the same state don't restart the
   * animations or reset the shape.
   */
  public boolean shrunk;

  public FabCompass(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public boolean isShrunk() {
    return shrunk;
  }

  public final void expand() {
    if (shrunk) {
      fab.animate()
              .scaleY(1.0f).scaleX(1.0f)
              .start();
      fabIcon.animate()
              .scaleY(1.0f).scaleX(1.0f)
              .start();
      fab.setShapeAppearanceModel(defaultShape);
      shrunk = false;
    }
  }

  public final void initView(final Context context) {
    fabMargins = new Rect();
    shrunk = false;
    inflate(context, R.layout.view_fab_compass, this);
    this.fab = findViewById(R.id.fab);
    defaultShape = this.fab.getShapeAppearanceModel();
    // The size must be read before setSize overrides it, because the mini look is produced by
    // scaling the whole view below.
    boolean mini = this.fab.getSize() == FloatingActionButton.SIZE_MINI;
    this.fab.setSize(FloatingActionButton.SIZE_NORMAL);     // fixed normal size
    this.fabIcon = findViewById(R.id.fab_icon);   // contains the compass icon
    this.outerImageView = findViewById(R.id.image_view_outer);   // the image which overlays the fab
    // Hidden until updateOuterMargins has placed it over the button's content area.
    this.outerImageView.setVisibility(View.GONE);

    if (mini) {
      // With the button forced to normal size, the whole frame is shrunk to 70% and shifted right
      // and up to give the smaller look. The corners become six times the 4dp padding, which is
      // 24dp in pixels.
      setScaleX(0.7f);
      setScaleY(0.7f);
      float padding = DimensionUtils.dpToPixels(context, 4);
      setTranslationX(padding);
      setTranslationY(-padding * 2);
      defaultShape = defaultShape.withCornerSize(padding * 3 * 2);
      fab.setShapeAppearanceModel(defaultShape);
    }

    fab.setOnHoverListener(new OnHoverListener() {
      @Override
      public boolean onHover(View v, MotionEvent event) {
        // Hover enter and exit swap the button tint between two colors. Other hover events return
        // false, so they are not consumed.
        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
          FabCompass.this.fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.oa_gray_f3));
          return true;
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
          FabCompass.this.fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.oa_white));
          return true;
        }
        return false;
      }
    });
  }

  @Override
  public void setBackgroundTintList(ColorStateList tint) {
    this.fab.setBackgroundTintList(tint);
  }

  @Override
  public void setOnClickListener(final OnClickListener l) {
    // Also registered on the button, since the button handles its own touches and would otherwise
    // swallow clicks meant for this view.
    super.setOnClickListener(l);
    this.fab.setOnClickListener(l);
  }

  public final void updateOuterMargins() {
    // Reads the button's content area into the reused fabMargins rect and uses its left and top as
    // the overlay's start and top margins.
    fab.getMeasuredContentRect(fabMargins);
    ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) outerImageView.getLayoutParams());
    params.setMarginStart(fabMargins.left);
    params.topMargin = fabMargins.top;
    outerImageView.setLayoutParams(params);
    outerImageView.setVisibility(View.VISIBLE);
  }

  public final void shrink() {
    if (!shrunk) {
      fab.animate()
              .scaleY(0.65f).scaleX(0.65f)
              .start();
      // Corners are rounded at 32dp converted to pixels. The icon is scaled less (0.75) than the
      // button (0.65), so it stays readable.
      fab.setShapeAppearanceModel(ShapeAppearanceModel.builder().setAllCorners(CornerFamily.ROUNDED, DimensionUtils.dpToPixels(getContext(), 8*4)).build());
      fabIcon.animate()
              .scaleY(0.75f).scaleX(0.75f)
              .start();
      shrunk = true;
    }
  }

  public void setCompassRotation(int rotationInDegrees) {
    fabIcon.setRotation(rotationInDegrees);
  }

  public void setMapRotation(int rotationInDegrees) {
    updateOuterMargins();
    outerImageView.setRotation(rotationInDegrees);
    // Math.abs lets negative angles work: -720 gives 0 and expands, while 90 or -45 shrink.
    if (Math.abs(rotationInDegrees) % 360 == 0)
      expand();
    else
      shrink();
  }

  public int getFabSize() {
    // Returns -1 when the button has not been looked up yet.
    return fab != null ? fab.getSize() : -1;
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    // The overlay is sized to the whole view and the icon to half of it, so a 56 by 56 pixel view
    // gets a 28 by 28 icon.
    ViewGroup.LayoutParams outerParams = outerImageView.getLayoutParams();
    outerParams.width = this.getWidth();
    outerParams.height = this.getHeight();
    outerImageView.setLayoutParams(outerParams);
    ViewGroup.LayoutParams params = fabIcon.getLayoutParams();
    params.width = (int) Math.round(getWidth() * 0.5);
    params.height = (int) Math.round(getHeight() * 0.5);
    fabIcon.setLayoutParams(params);
  }
}
