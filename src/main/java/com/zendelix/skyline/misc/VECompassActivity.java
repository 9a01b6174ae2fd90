/*
 * Shows a details screen whose places image shows a label bitmap built from the item that
 * BuddyManager returns for mBuddyId. onCreate finds the four image views and then subscribes. The
 * callback runs on the main thread, stores the item in mBuddy, sets the label name, draws the
 * label into a bitmap and puts that bitmap on the places view. onDestroy ends the subscription.
 */
package com.zendelix.skyline.misc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import app.geodata.EmptyItem;

import com.zendelix.skyline.BaseActivity;
import com.zendelix.skyline.R;
import com.zendelix.skyline.dummys.BuddyManager;
import com.zendelix.skyline.main.VELabelView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class VECompassActivity extends BaseActivity {

	// Intent
	public static Intent createIntent(final Context context) {
		// Explicit intent for starting this screen from any context.
		return new Intent(context, VECompassActivity.class);
	}

	Handler timerHandler = new Handler();

	Double mOldOrientation, mAngle = mOldOrientation = 0.0;

	ImageView waypoint, places, poi, water;

	/**
	 * Kept so that onDestroy can cancel the lookup.
	 */
	Subscription subscription;

	EmptyItem mBuddy;

	int mBuddyId = 79511;

	VELabelView labelView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the subscription, because the callback uses it to measure and draw the
		// label.
		labelView = new VELabelView(this);

		setContentView(R.layout.activity_ve_compass_details);

		waypoint = (ImageView) findViewById(R.id.waypoint);
		places = (ImageView) findViewById(R.id.places);
		poi = (ImageView) findViewById(R.id.poi);
		water = (ImageView) findViewById(R.id.water);

		// The result is handled on the main thread, and only the item whose
		// priority matches mBuddyId is used.
		subscription = BuddyManager.getInstance().getBuddyById(mBuddyId).observeOn(
						AndroidSchedulers.mainThread()).subscribe(new Action1<EmptyItem>() {

					@Override
					public void call(EmptyItem model) {

						if (model != null && mBuddyId == model.getPriority()) {
							mBuddy = model;

							labelView.setName(model.getName(), "25.5 km");

							// The bitmap is as wide as the label and 50 dp high; the label is
							// drawn on it.
							Bitmap bitmap = Bitmap
									.createBitmap(labelView.getLabelWidth(),
										ScreenUtils
											.dp(50.0, VECompassActivity.this),
										Bitmap.Config.ARGB_8888);
							labelView.draw(new Canvas(bitmap), null, null);
							places.setImageBitmap(bitmap);
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		if (subscription != null) {
			// Unsubscribing stops later results from reaching the views of a destroyed activity.
			subscription.unsubscribe();
		}
		super.onDestroy();
	}
}
