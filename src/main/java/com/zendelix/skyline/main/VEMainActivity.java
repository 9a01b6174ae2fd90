/*
 * Hosts a full-screen camera overlay. onCreate builds the views, the marker controller, an
 * orientation provider (chosen from a debug setting and gyroscope support) and the renderer.
 * onStart runs the device, subscription and permission checks, and hands the permission dialog a
 * GpsDialogRunnable whose follow-up either relaunches the activity or calls startVirtualEye.
 * startVirtualEye wires RxJava streams into one SubscriptionList: sampled orientation drives
 * updateModels, marker updates reset the renderer's cached azimuth, drawer items update or dismiss
 * the drawer, and location fixes feed navigation arrows. It also starts a one-second checkErrors
 * loop. onStop calls stopVirtualEye, which unsubscribes all of it and stops the sensors, camera,
 * controller, renderer and loop; onDestroy cancels the shared CancelToken.
 */
package com.zendelix.skyline.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import rx.Subscriber;
import rx.Subscription;
import rx.Observable;

import rx.functions.Func1;
import rx.functions.Action1;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import androidx.core.content.ContextCompat;
import app.geodata.Group;
import app.geodata.Item;
import app.labels.ContextHolder;
import app.labels.LabelTileManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendelix.skyline.Analytics;
import com.zendelix.skyline.BaseActivity;
import com.zendelix.skyline.R;
import com.zendelix.skyline.SkylineLaunchConfig;
import com.zendelix.skyline.VECompatibilityCheck;
import com.zendelix.skyline.compasscalibrate.CompassCalibrateActivity;
import com.zendelix.skyline.debugsettings.DebugSettings;
import com.zendelix.skyline.dummys.DummyRouteNavigator;
import com.zendelix.skyline.dummys.FeatureNeedsPermissionDialog;
import com.zendelix.skyline.dummys.FeatureNeedsSubscriptionDialog;
import com.zendelix.skyline.dummys.INavigator;
import com.zendelix.skyline.dummys.NavigatorController;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.loading.VELoadingChecker;
import com.zendelix.skyline.main.drawer.VEDrawer;
import com.zendelix.skyline.main.drawer.VEDrawerDefault;
import com.zendelix.skyline.main.drawer.VEWaypointDrawer;
import com.zendelix.skyline.main.opengl.Arrow;
import com.zendelix.skyline.main.opengl.FPSView;
import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.opengl.VERJSurfaceView;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.skyline.misc.CoordinateUtil;
import com.zendelix.skyline.misc.ScreenUtils;
import com.zendelix.skyline.misc.VEAdvert;
import com.zendelix.skyline.misc.VEUtils;
import com.zendelix.skyline.orientationProvider.SkylineAbstractOrientationProvider;
import com.zendelix.skyline.orientationProvider.SkylineCompassOnlyOrientationProvider;
import com.zendelix.skyline.orientationProvider.SkylineDebugOrientationProvider;
import com.zendelix.skyline.orientationProvider.SkylineGyroOrientationProvider;
import com.zendelix.skyline.testValuesDialog.VEDebugValues;

import util.AngleUtil;
import util.CancelToken;

import tiles.TileNameCollector;


import location.LocationProvider;
import location.LocationRequest;

import geo2.GeoPoint;

import engine.EngineTables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.internal.util.SubscriptionList;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * The Main Virtual Eye Activity
 * <p/>
 * The marker controller and the orientation provider are initialized in onCreate(). The activity runs in immersive fullscreen
 * mode. After checking for errors the marker controller is started.
 */
public class VEMainActivity extends BaseActivity implements OnLabelTouchedListener
{
	public static int RADIUS = 32000;

	/**
	 * Number of instances created and not yet destroyed. Static, so it is shared by all instances;
	 * the screen counts as open until the last live instance is destroyed.
	 */
	private static int sOpenCount = 0;

	/**
	 * Request code for the compass calibration activity started in checkErrors; onActivityResult
	 * matches it to re-enable the rotation that was locked before the launch.
	 */
	private static final int COMPASS_CALIBRATE_DIALOG_CLOSED = 769;

	/**
	 * Immersive sticky flags, applied to the main window in onCreate and to the filter dialog's
	 * decor view so the dialog keeps the system bars hidden. onWindowFocusChanged reapplies the
	 * same set plus LAYOUT_STABLE.
	 */
	private static final int uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View
		.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	/**
	 * Holds every subscription made by startVirtualEye. An unsubscribed SubscriptionList
	 * unsubscribes anything added to it later, so startVirtualEye unsubscribes the old list and
	 * creates a new one on each call instead of reusing it.
	 */
	private SubscriptionList mSubscriptions = new SubscriptionList();
	private TextView mErrorMessage;
	private final boolean mHasPermissions;
	private VECameraView mCameraView;
	/**
	 * Created in onCreate. checkData, checkErrors, updateModels and the filter listener
	 * dereference it without a null check, so they may only run after onCreate.
	 */
	private VEMarkerController mMarkerController = null;
	private SkylineAbstractOrientationProvider mOrientationProvider;
	/**
	 * Assigned in onCreate only when the layout contains rj_view; it also serves as the screenshot
	 * flag holder read by onKeyDown.
	 */
	private RJRenderer mRenderer = null;
	private View mErrorView;
	/**
	 * An indicator which is cancelled upon onDestroy()
	 */
	private final CancelToken mOnDestroyIndicator = new CancelToken();
	/**
	 * The azimuth for which the markers for the marker controller are currently being calculated.
	 * double.NaN if no calculation is currently running
	 */
	private double mCalculatingViewModelsAzimuth = Double.NaN;
	/**
	 * Token of the newest view-model request. updateModels cancels the previous token before
	 * storing a new one, so a result from an older request sees isCancelled() and is not applied.
	 */
	private CancelToken mCalculatingViewModelsCancel = null;
	private final Handler mHandler = new Handler();
	/**
	 * Wall-clock milliseconds of the last calibration launch. checkErrors launches calibration
	 * again only once more than 120000 ms have passed since then. It starts at 0, so the first
	 * low-accuracy reading can launch calibration at once.
	 */
	private long mCompassCalibrateTime = 0;
	/**
	 * Created lazily by updateDrawer for the first non-null drawer item, and set back to null when
	 * the drawer stream emits null. The next item then builds a fresh drawer whose type matches
	 * that item.
	 */
	private VEDrawer mDrawer;
	private View mCameraFlash;
	private View mLoadingSpinnerWrapper;
	/**
	 * Most recent filter dialog. onConfigurationChanged cancels it while it is showing, because
	 * its size and position were computed from the button's location in the old layout.
	 */
	private Dialog mFilterDialog;
	/**
	 * Only one of the two filter buttons is visible at a time; updateFilterButtons picks it from
	 * the orientation. Both share the same click listener.
	 */
	private FloatingActionButton mFilterButtonPortrait;
	private FloatingActionButton mFilterButtonLandscape;
	/**
	 * Target passed to the previous updateDrawer call. A waypoint drawer compares it by id with
	 * the current target to tell whether the target changed.
	 */
	private Item oldTarget;
	/**
	 * While true, the location subscription returns before computing arrows; checkRouteRating sets
	 * it back to false.
	 */
	private boolean hideArrows = false;

	private String oaUserDistanceUnit;

	/**
	 * Passes device rotation degrees to the orientation provider. startVirtualEye enables it only
	 * when the device can detect orientation; onPause and stopVirtualEye disable it.
	 */
	private OrientationEventListener mOrientationEventListener;

	/**
	 * Runs once when the class loads, before any instance inflates its layout, so AppCompat can
	 * load vector drawables referenced from resources.
	 */
	static
	{
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * A Runnable that runs the error check
	 */
	final Runnable errorCheck = new Runnable()
	{

		@Override
		public void run()
		{
			// checkErrors posts this same Runnable again at its end, forming a one-second loop.
			// The loop ends when stopVirtualEye removes the callback or when checkErrors returns
			// early because the activity is finishing.
			checkErrors();
		}

	};

	/**
	 * @return Whether the VEMainActivity is currently running
	 */
	public static boolean isOpen()
	{
		// True from the first onCreate until the matching onDestroy of the last live instance,
		// since the count rises in onCreate and falls in onDestroy.
		return sOpenCount > 0;
	}

	/**
	 * @return Creates a Virtual Eye Activity Intent for a location-independent virtual eye
	 */
	@SuppressWarnings("unused")
	public static Intent createIntentForStaticLocation(final Context context, final GeoPoint pos)
	{
		// onCreate checks only for static_latitude and then reads both coordinates, with 0 used
		// for a missing longitude. It enforces that position on the marker controller, which
		// checkData passes on to the loading checker.
		final Intent intent = new Intent(context, VEMainActivity.class);
		intent.putExtra("static_latitude", pos.getLatitude());
		intent.putExtra("static_longitude", pos.getLongitude());
		return intent;
	}

	@SuppressWarnings("unused")
	public static Intent createIntent(Context context, SkylineLaunchConfig config)
	{
		Intent intent = new Intent(context, VEMainActivity.class);
		// onCreate reads this bundle into UserSettings before it sets the layout, so the settings
		// it carries are in place for everything built afterwards.
		intent.putExtra("config", config.toBundle(context));
		return intent;
	}

	public VEMainActivity()
	{
		mHasPermissions = false;
	}

	/**
	 * Checks for errors such as no GPS connectivity or network connectivity
	 */
	private Observable<List<String>> checkData()
	{
		// A fresh checker is built on each call. When the controller has an enforced position
		// (from static or debug coordinates), the checker is given that position to use.
		final VELoadingChecker checker = new VELoadingChecker(this);

		if (mMarkerController.getEnforcedUserPos() != null)
			checker.enforcePosition(mMarkerController.getEnforcedUserPos());

		// cache() lets the error-text subscription below and the caller's chain share one run of
		// the check, instead of each subscription starting its own.
		final Observable<List<String>> result = checker.checkforErrors(mOnDestroyIndicator).cache();

		// This subscription only writes the error text and does not change the error view's
		// visibility; the caller's chain decides when loading starts.
		result
			.observeOn(AndroidSchedulers.mainThread())
			.onErrorReturn(new Func1<Throwable, List<String>>()
			{
				@Override
				public List<String> call(final Throwable throwable)
				{
					// A failed check becomes null here, which the branches below turn into the
					// unknown-error text.
					return null;
				}
			})
			.subscribe(new Action1<List<String>>()
			{
				@Override
				@SuppressLint("SetTextI18n")
				public void call(final List<String> errors)
				{
					if (isFinishing())
						return;

					// An empty list means no errors, and the text is left as it is. A null list
					// skips the next two branches and falls through to the unknown-error text.
					if (errors != null && errors.isEmpty())
						return;

					// A GPS error wins over height or label errors. Height or label errors pick
					// between a download failure and no network, based on connectivity at this
					// moment. Example: ["labels"] with the network up shows the unable-to-download
					// title and description; ["gps", "labels"] shows only the GPS message.
					if (errors != null && errors.contains("gps"))
						mErrorMessage.setText(getString(R.string.skyline_errors_no_gps_found_message));
					else if (errors != null
						&& (errors.contains("height") || errors.contains("labels")))
						if (VEUtils.isNetworkAvailable(VEMainActivity.this))
							mErrorMessage.setText(getString(R.string.skyline_unable_to_download_error_title) + "\n" + getString
								(R.string.skyline_unable_to_download_error_description));
						else
							mErrorMessage.setText(getString(R.string.skyline_no_network_connectivity_error_title) + "\n" + getString
								(R.string.skyline_no_network_connectivity_error_description));
					else
						mErrorMessage.setText(getString(R.string.unknown_error));
				}

			});

		return result;
	}

	/**
	 * Checks for errors after the VirtualEye has been started.  Possible Errors include:
	 * <ul> <li>No GPS position</li> <li>No labels loaded</li> <li>Low Accuracy Compass</li> </ul> Displays the errors in the
	 * error view or starts the compass calibration, and schedules the next check.
	 */
	private void checkErrors()
	{
		// Returning here skips the repost at the end, so the loop stops for a finishing activity.
		if (isFinishing())
			return;

		Location l = LocationProvider.getInstance(getApplicationContext()).getLastLocation(-1);

		// The branches are tested in order, so each tick reports only the first problem found:
		// position, then network labels, then compass. Errors appear in the error view only once
		// the loading spinner is GONE; otherwise the error view is hidden so it does not sit on
		// top of the spinner.
		if (l == null || !CoordinateUtil.isValid(l) || !CoordinateUtil.isAccurateForVirtualEye(l, mMarkerController.hasSeenNetworkLabels()))
		{
			mErrorMessage.setText(getString(R.string.skyline_errors_no_gps_found_message));
			if (mLoadingSpinnerWrapper.getVisibility() == View.GONE)
				mErrorView.setVisibility(View.VISIBLE);
			else
				mErrorView.setVisibility(View.GONE);
		}
		else if (!mMarkerController.hasSeenNetworkLabels() && mMarkerController.loadingStarted())
		{
			// The text defaults to the no-network message. It is replaced by the no-skyline-data
			// message when a network is available, since labels are then missing despite
			// connectivity.
			String s = "";
			s += getString(R.string.skyline_no_network_connectivity_error_title);
			s += "\n";
			s += getString(R.string.skyline_no_network_connectivity_error_description);

			if (VEUtils.isNetworkAvailable(this))
			{
				s = getString(R.string.skyline_no_skyline_data_error_title) + "\n";
				s += getString(R.string.skyline_no_skyline_data_error_description);
			}

			mErrorMessage.setText(s);
			if (mLoadingSpinnerWrapper.getVisibility() == View.GONE)
				mErrorView.setVisibility(View.VISIBLE);
			else
				mErrorView.setVisibility(View.GONE);
		}
		else if ((mOrientationProvider.isAccuracyLow() || mOrientationProvider.isCompassUnreasonable())
			&& System.currentTimeMillis() - mCompassCalibrateTime > 120000)
		{
			// Calibration launches only once the spinner is gone; otherwise this tick does nothing
			// and a later tick retries. Example: a low-accuracy reading launches at t=0, and
			// another one at t=90 s is ignored because 90000 ms is not over 120000.
			if (mLoadingSpinnerWrapper.getVisibility() == View.GONE)
			{
				if (isFinishing())
					return;

				// The time is stored before the launch, so the 120000 ms gap counts from the
				// launch and not from the return of the calibration screen.
				mCompassCalibrateTime = System.currentTimeMillis();
				Intent intent = CompassCalibrateActivity.createIntent(VEMainActivity.this);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Rotation stays locked until onActivityResult receives
				// COMPASS_CALIBRATE_DIALOG_CLOSED.
				VEUtils.disableRotation(VEMainActivity.this);
				startActivityForResult(intent, COMPASS_CALIBRATE_DIALOG_CLOSED);
			}
		}
		else
		{
			// No problem was found this tick. An error view left from an earlier tick is hidden as
			// soon as network labels are seen during the ten-second countdown, and at the latest
			// when the countdown ends.
			if (mErrorView.getVisibility() == View.VISIBLE)
			{
				new CountDownTimer(10 * 1000, 1000)
				{
					public void onTick(long millisUntilFinished)
					{
						if (mMarkerController.hasSeenNetworkLabels())
							mErrorView.setVisibility(View.GONE);
					}

					public void onFinish()
					{
						mErrorView.setVisibility(View.GONE);
					}
				}.start();
			}
			// This starts loading when the initial chain in startVirtualEye did not start the
			// controller, for example because the data check failed, but only once the spinner is
			// hidden.
			if (!mMarkerController.loadingStarted())
			{
				if (mLoadingSpinnerWrapper.getVisibility() == View.GONE)
				{
					if (UserSettings.getInstance().isDebugOptionEnabled())
						Toast.makeText(this, "Loading started after error ", Toast.LENGTH_LONG).show();
					mMarkerController.start();
				}
			}
		}

		// Each branch that does not return early ends here, so the next check runs 1000 ms later;
		// stopVirtualEye removes this pending post.
		mHandler.postDelayed(errorCheck, 1 * 1000);
	}

	/**
	 * Resets the arrow visibility so that navigation arrows are shown
	 */
	private void checkRouteRating()
	{
		// Called once from onCreate, before startVirtualEye subscribes to locations, so the first
		// arrow update already sees the reset flag.
		hideArrows = false;
	}

	/**
	 * Checks whether the device supports the Virtual Eye and whether the feature is available, then requests the system
	 * permissions
	 */
	@SuppressWarnings("UnnecessaryBoxing")
	private void handleFeatureAvailability()
	{
		// Three outcomes. An unsupported device only gets a toast, and nothing starts. When
		// showPremiumIconBlocking(1, false) returns false, the subscription dialog receives a
		// relaunch action and a finish action. Otherwise the system permissions are handled.
		if (!VECompatibilityCheck.isVirtualEyeSupported(this))
			Toast.makeText(this, "sorry, this device doesn't support skyline", Toast.LENGTH_SHORT).show();
		else if (!FeatureNeedsSubscriptionDialog.showPremiumIconBlocking(1, false))
			FeatureNeedsSubscriptionDialog.showOrRun(this, 1, new Runnable()
			{
				@Override
				public void run()
				{
					// Relaunching with the current intent keeps its extras (config, static
					// position, debug values), so the new instance runs onCreate and onStart with
					// the same input.
					Intent intent = getIntent();
					finish();
					startActivity(intent);
				}
			}, new Runnable()
			{
				@Override
				public void run()
				{
					finish();
				}
			}, false, false, null);
		else
			handleSystemPermissions();
	}

	private void handleSystemPermissions()
	{
		// True when either the camera or the fine-location permission is missing at this moment.
		// It becomes the GpsDialogRunnable restart flag, so a run that had to request permissions
		// ends in a relaunch instead of starting on the current instance.
		boolean disabled = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
			ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;

		FeatureNeedsPermissionDialog.showOrRun(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA },
			new GpsDialogRunnable(this, disabled), new Runnable()
			{
				@Override
				public void run()
				{
					finish();
				}
			}, 1, false);

	}

	/**
	 * Initialize their OnClick Listeners.  The Exit button is initialized to exit the application, the Filter button shows a dialog with
	 * which labels can be filtered, and the takeScreenshot button to save a picture of the current scene
	 */
	private void initButtons()
	{
		// The (long) cast unboxes or widens the setting, and the (int) cast keeps its low 32 bits
		// as an ARGB color int; for example, 0xFF000000L becomes the int 0xFF000000.
		ColorStateList fabBackground = ColorStateList.valueOf((int) (long) UserSettings.getInstance().getFabColor());
		ColorStateList textColor = ColorStateList.valueOf((int) (long) UserSettings.getInstance().getTextColor());

		FloatingActionButton screnshotButton = (FloatingActionButton) findViewById(R.id.button_screenshot);
		screnshotButton.setBackgroundTintList(fabBackground);
		screnshotButton.setSupportImageTintList(textColor);
		screnshotButton.setRippleColor(Color.BLACK);
		screnshotButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				takeScreenshot();
				com.zendelix.skyline.Analytics.userTookSkylinePhoto();
			}
		});

		FloatingActionButton exitButton = (FloatingActionButton) findViewById(R.id.button_exit);
		exitButton.setBackgroundTintList(fabBackground);
		exitButton.setSupportImageTintList(textColor);
		exitButton.setRippleColor(Color.BLACK);
		exitButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		ImageView errorExitbutton = (ImageView) findViewById(R.id.overlay_button_exit);
		if (errorExitbutton != null)
			errorExitbutton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					finish();
				}
			});

		// Shared by both filter buttons. Each click builds a new dialog whose rows show peaks,
		// places and water, checked from the controller's label types 1, 2 and 3 in that order.
		final View.OnClickListener filterMapsClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ArrayList<String> labels = new ArrayList<>();
				labels
					.add(getString(R.string.skyline_filter_menu_peaks_label));
				labels
					.add(getString(R.string.skyline_filter_menu_places_label));
				labels
					.add(getString(R.string.skyline_filter_menu_water_label));
				ArrayList<Boolean> checked = new ArrayList<>();
				checked.add(
					Boolean.valueOf(mMarkerController
						.getLoadLabelType(1)));
				checked.add(Boolean.valueOf(
					mMarkerController.getLoadLabelType(2)));
				checked.add(Boolean.valueOf(
					mMarkerController.getLoadLabelType(3)));
				final FilterListAdapter filterAdapter = new FilterListAdapter(getBaseContext(), labels);
				filterAdapter.setCheckedItems(checked);
				AlertDialog.Builder builder = new AlertDialog.Builder(
					VEMainActivity.this);
				final View dialogView = getLayoutInflater()
					.inflate(R.layout.dialog_ve_filter, null);
				builder.setView(dialogView);

				ListView list = (ListView) dialogView.findViewById(R.id.listview);
				if (list != null)
				{
					list.setAdapter(filterAdapter);
					list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

					list.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent,
												final View view,
												int position,
												long id)
						{
							// Maps rows 0, 1 and 2 to label types 1, 2 and 3; any other row leaves
							// 0 and does nothing. Example: tapping row 1 flips type 2 in the
							// controller, updates the row's check and reloads the markers.
							int selectedLabelType = 0;
							if (position == 0 || position == 1 || position == 2)
							{
								if (position == 0)
									selectedLabelType = 1;
								else if (position == 1)
									selectedLabelType = 2;
								else if (position == 2)
									selectedLabelType = 3;
								if (selectedLabelType != 0)
								{
									// Both the controller and the adapter receive the negation of
									// the adapter's selection as read before setSelection changes
									// it, so they stay in agreement.
									mMarkerController.
										setLoadLabelType(selectedLabelType, !filterAdapter.getFilterSelection(position));
									filterAdapter.setSelection(view, position,
										!filterAdapter.getFilterSelection(position));
									mMarkerController.reload();
								}
							}
						}
					});
				}

				mFilterDialog = builder.create();
				mFilterDialog.setCanceledOnTouchOutside(true);
				// The window is shown with FLAG_NOT_FOCUSABLE and the immersive flags already on
				// its decor view, which keeps the system bars from reappearing when the dialog
				// opens. The flag is then cleared so the list can take input.
				mFilterDialog.getWindow().setFlags(WindowManager.
					LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				mFilterDialog.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
				mFilterDialog.show();
				mFilterDialog.getWindow().clearFlags(WindowManager.
					LayoutParams.FLAG_NOT_FOCUSABLE);

				//set size of dialog
				final int filterDialogHeight = (int) Math.max(3.1 * ScreenUtils.dpF(73, VEMainActivity.this),
					ScreenUtils.getSmallestSize(VEMainActivity.this) / 3.0f);
				// Height is the larger of 3.1 times dpF(73) and a third of the smallest screen
				// side; width adds dp(16) to that height. Example: if dpF(73) is 146, the smallest
				// side is 720 and dp(16) is 32, the height is max(452.6, 240) → 452 and the width
				// is 484.
				final int filterDialogWidth = ScreenUtils
					.dp(10 + 6, VEMainActivity.this) + filterDialogHeight;
				//position of dialog
				final int[] buttonLoc = new int[2];
				v.getLocationOnScreen(buttonLoc);

				Window window = mFilterDialog.getWindow();
				WindowManager.LayoutParams wlp = window.getAttributes();

				wlp.width = filterDialogWidth;
				wlp.height = filterDialogHeight;
				wlp.gravity = Gravity.TOP | Gravity.LEFT;
				// TOP|LEFT gravity makes x and y absolute offsets. The dialog's right edge lines
				// up with the button's right edge, and its bottom edge with the button's top.
				// Example: a button at x=1000 and 112 wide, with a 484-wide dialog, gives
				// x=1000-(484-112)=628.
				wlp.x = buttonLoc[0] - (wlp.width - v.getWidth());
				wlp.y = (buttonLoc[1] - filterDialogHeight);

				window.setAttributes(wlp);

				mFilterDialog.show();
				// A cancel is always followed by dismiss, so this logs cancelled filter choices too.
				mFilterDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{

					@Override
					public void onDismiss(DialogInterface dialog)
					{
						com.zendelix.skyline.Analytics.userAppliedFilters(filterAdapter.getCheckedItemsName());
					}
				});
			}
		};

		mFilterButtonPortrait.setOnClickListener(filterMapsClickListener);
		mFilterButtonPortrait.setBackgroundTintList(fabBackground);
		mFilterButtonPortrait.setSupportImageTintList(textColor);
		mFilterButtonPortrait.setRippleColor(Color.BLACK);

		mFilterButtonLandscape.setOnClickListener(filterMapsClickListener);
		mFilterButtonLandscape.setBackgroundTintList(fabBackground);
		mFilterButtonLandscape.setSupportImageTintList(textColor);
		mFilterButtonLandscape.setRippleColor(Color.BLACK);

		updateFilterButtons(null);
	}

	/**
	 * Fades out the CameraFlash View, hides it afterwards and asks the renderer for a screenshot
	 */
	private void takeScreenshot()
	{
		// The flash view appears fully opaque and fades to transparent over 50 ms, then is set to
		// GONE. Rotation is locked and the loading wrapper is shown when the fade begins.
		mCameraFlash.setVisibility(View.VISIBLE);

		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(50);

		VEUtils.disableRotation(VEMainActivity.this);

		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				showOnlyLoadingSpinner();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				mCameraFlash.setVisibility(View.GONE);
			}
		});

		mCameraFlash.startAnimation(anim);

		// The renderer only receives a flag here. onKeyDown reads it back through getScreenshot so
		// the camera key does not start a second shot while one is pending.
		mRenderer.setScreenshot(true);
	}

	/**
	 * Creates the drawer for the given target if needed and updates it while it is visible
	 */
	private void updateDrawer(Item target)
	{
		// The drawer type is fixed by the target that creates it: a target with a waypoint gets
		// VEWaypointDrawer, any other target gets the default drawer. It stays that type until the
		// drawer stream emits null.
		if (isFinishing())
			return;

		if (mDrawer == null)
		{
			ViewGroup drawerContainer = (RelativeLayout) findViewById(R.id.waypoint_drawer);
			// Views left by an earlier drawer are removed before the new drawer attaches to the
			// container.
			if (drawerContainer != null)
				drawerContainer.removeAllViews();
			if (target.getWaypoint() != null)
				mDrawer = new VEWaypointDrawer(this, drawerContainer);
			else
				mDrawer = new VEDrawerDefault(this, drawerContainer);
			mDrawer.init(target);
		}

		if (mDrawer != null && mDrawer.isVisible())
		{
			Location userPos = mMarkerController.getUserPos();
			boolean targetChanged;
			// A waypoint drawer reports a change only when there was a previous target and its id
			// differs; the default drawer reports a change on every update.
			if (mDrawer instanceof VEWaypointDrawer)
				targetChanged = oldTarget != null && !oldTarget.getId().equals(target.getId());
			else
				targetChanged = true;
			mDrawer.update(userPos, target, targetChanged);
		}

		// Recorded even while the drawer is hidden, so the next comparison uses the latest target.
		oldTarget = target;
	}

	private void updateFilterButtons(Configuration newConfig)
	{
		// With a configuration, its orientation decides; with null, as passed from initButtons,
		// the current screen is measured instead.
		if ((newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) || (newConfig == null && ScreenUtils
			.isInLandScape(this)))
		{
			mFilterButtonLandscape.show();
			mFilterButtonPortrait.hide();
		}
		else
		{
			mFilterButtonLandscape.hide();
			mFilterButtonPortrait.show();
		}
	}

	/**
	 * @param newAzimuth The new Azimuth towards which the next model data will be calculated
	 */
	private void updateModels(final double newAzimuth)
	{
		// Runs on the computation scheduler from the orientation stream. It returns early while
		// the renderer has no field of view yet.
		final Float fov = mRenderer.getScaledFov();
		if (fov == null)
			return;

		// A margin of 10° on each side of the visible arc, in radians.
		final double BUFFER = Math.toRadians(10);

		// Only one request runs at a time; samples that arrive while a calculation is running are
		// dropped, not queued.
		if (!Double.isNaN(mCalculatingViewModelsAzimuth))
			return;

		final double viewportHeight = mRenderer.getViewportHeight();
		final double viewportWidth = mRenderer.getViewportWidth();
		// The horizontal field of view is the vertical one scaled by the aspect ratio, in degrees
		// before conversion. Example: fov 60 on a 1920x1080 viewport gives 60*1920/1080 ≈ 106.7°.
		final double horizontalFov = Math.toRadians(fov * (viewportWidth / viewportHeight));
		final Double currentRendererAzimuth = mRenderer.getCurrentViewModelsAzimuth();
		// Skips the request when the heading is within ±10° of the azimuth the current models were
		// built for: the range starts 10° below that azimuth and spans 20°. A NaN azimuth, set
		// after marker updates, always leads to a new calculation.
		if (!Double.isNaN(currentRendererAzimuth))
			if (AngleUtil.isInRange(newAzimuth, AngleUtil.normalize(currentRendererAzimuth - BUFFER), 2 * BUFFER))
				return;

		// Vertical pixels per radian of view. Example: a 1080 px tall viewport with fov 60 gives
		// 1080/1.047 ≈ 1031.
		final double pixelPerRadian = mRenderer.getViewportHeight() / (Math.toRadians(fov));

		// Calculation of the new azimuth centers around the user's "Camera Azimuth", which is the old true north azimuth
		final double oldAzimuth = newAzimuth;

		// The view-angle offset of the calculated markers
		final double offset = 0;
		// The requested arc covers the horizontal view plus the buffer on both sides. Example:
		// heading 0 with a 106.7° view gives a start of normalize(-63.3°) and a width of 126.7°.
		final double newMinimumAzimuth = AngleUtil.normalize(oldAzimuth - horizontalFov / 2 - BUFFER - offset);
		final double newAngleWidth = horizontalFov + 2 * BUFFER + offset;

		// Without a user position there is nothing to compute. The busy flag is not set yet, so
		// the next sample tries again.
		if (mMarkerController.getUserPos() == null)
			return;

		// The busy flag and the new token are set before the request is made, so any older request
		// still in flight already holds a cancelled token.
		mCalculatingViewModelsAzimuth = newAzimuth;
		final CancelToken cancelToken = new CancelToken();
		if (mCalculatingViewModelsCancel != null)
			mCalculatingViewModelsCancel.cancel();
		mCalculatingViewModelsCancel = cancelToken;

		mMarkerController
			.getViewModels(newAzimuth, newMinimumAzimuth, newAngleWidth, pixelPerRadian, cancelToken)
			.subscribe(new Action1<Pair<Double, Collection<VEBaseMarkerViewModel>>>()
			{
				@Override
				public void call(final Pair<Double, Collection<VEBaseMarkerViewModel>> resultPair)
				{
					// A result is applied only if its token is not cancelled and the device still
					// points within ±5° of the azimuth it was built for; otherwise it is dropped
					// and a later sample recalculates. The busy flag is cleared in both cases,
					// after the first emission.
					if (resultPair != null && !cancelToken.isCancelled())
						if (AngleUtil.isInRange(AngleUtil.normalize(mOrientationProvider.getTrueNorthAzimuth()),
							AngleUtil.normalize(resultPair.first - BUFFER / 2),
							BUFFER))
						{
							mRenderer.setCurrentViewModelsAzimuth(resultPair.first);
							mRenderer.setModels(new ArrayList<VEBaseMarkerViewModel>(resultPair.second));
						}

					mCalculatingViewModelsAzimuth = Double.NaN;
				}
			});
	}

	/**
	 * Shows only the loading wrapper
	 */
	public void showOnlyLoadingSpinner()
	{
		// Shows the wrapper but hides the logo, the loading and warning texts and the overlay exit
		// button. takeScreenshot calls it when the flash fade begins.
		mLoadingSpinnerWrapper.setVisibility(View.VISIBLE);
		findViewById(R.id.skylinelogo).setVisibility(View.GONE);
		findViewById(R.id.loading_text).setVisibility(View.GONE);
		findViewById(R.id.warning_text).setVisibility(View.GONE);
		findViewById(R.id.overlay_button_exit).setVisibility(View.GONE);
	}

	/**
	 * Fades out the loading wrapper on the main thread
	 */
	public void hideLoadingSpinner()
	{
		// Routing through Observable.just on the main-thread scheduler lets callers on any thread
		// use it. The fade-out plays on the wrapper while the wrapper is set to GONE at once.
		Observable.just(null)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Action1<Object>()
			{
				@Override
				public void call(Object o)
				{
					if (mLoadingSpinnerWrapper.getVisibility() == View.VISIBLE || mLoadingSpinnerWrapper.isShown() ||
						mLoadingSpinnerWrapper != null)
					{
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
							R.anim.fade_out);
						mLoadingSpinnerWrapper.startAnimation(anim);
						mLoadingSpinnerWrapper.setVisibility(View.GONE);
					}
				}
			});
	}

	/**
	 * Hide or show the buttonlayout
	 *
	 * @param showInitial hides the buttons if they are currently visible
	 */
	public void toggleButtons(boolean showInitial)
	{
		// With showInitial true, a visible layout is hidden without animation. Otherwise a gone
		// layout fades in, and a visible layout is left as it is. startVirtualEye passes true when
		// loading begins and false once loading ends.
		if (showInitial && findViewById(R.id.buttonLayout).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.buttonLayout).setVisibility(View.GONE);
			return;
		}
		if (findViewById(R.id.buttonLayout).getVisibility() == View.GONE)
		{
			Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.fade_in);
			findViewById(R.id.buttonLayout).startAnimation(anim);
			findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the calibration result is handled here: it unlocks the rotation locked in
		// checkErrors. Every other request code goes to the superclass.
		if (requestCode == COMPASS_CALIBRATE_DIALOG_CLOSED)
			VEUtils.enableRotation(this);
		else
			super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed()
	{
		// If the default back handling throws IllegalStateException, the activity is finished
		// directly so that back still closes the screen.
		try
		{
			super.onBackPressed();
		} catch (IllegalStateException e)
		{
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The dialog is cancelled before the superclass call, while it still matches the layout it
		// was positioned for.
		if (mFilterDialog != null && mFilterDialog.isShowing())
			mFilterDialog.cancel();

		super.onConfigurationChanged(newConfig);

		updateFilterButtons(newConfig);

		if (mDrawer != null)
			mDrawer.setScreenOrientation(newConfig.orientation);

		// While loading, the logo is hidden on screens under 330 dp tall, the same rule onCreate
		// applies.
		if (mLoadingSpinnerWrapper.getVisibility() == View.VISIBLE)
			if (newConfig.screenHeightDp < 330)
				findViewById(R.id.skylinelogo).setVisibility(View.GONE);
			else
				findViewById(R.id.skylinelogo).setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Counted first, so isOpen is true for the rest of setup; onDestroy lowers the count
		// again.
		sOpenCount++;
		//Initialize Skyline Object
		if (getIntent() != null)
		{
			// A config bundle is read into UserSettings before the layout and the
			// settings-dependent views and colors below are set up.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
				if (bundle.containsKey("config"))
					UserSettings.getInstance().readConfigBundle(bundle.getBundle("config"));
		}
		setContentView(R.layout.activity_ve_main);

		TileNameCollector.getInstance().init(this);
		ContextHolder.getInstance().register(this);

		if (UserSettings.getInstance().isFirebaseAnalyticsEnabled())
		{
			com.zendelix.skyline.Analytics.initialize(this.getApplication());
		}

		getWindow().getDecorView().setSystemUiVisibility(uiFlags);

		//Loading Icon is initialized with a progressbar
		mLoadingSpinnerWrapper = findViewById(R.id.loading_wrapper);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.getIndeterminateDrawable()
			.setColorFilter(UserSettings.getInstance().getIconOnWhiteColor(), PorterDuff.Mode.MULTIPLY);
		if (mLoadingSpinnerWrapper.getVisibility() == View.VISIBLE)
			if (ScreenUtils.getScreenHeightInDip(this) < 330)
				findViewById(R.id.skylinelogo).setVisibility(View.GONE);
			else
				findViewById(R.id.skylinelogo).setVisibility(View.VISIBLE);

		//Set up all remaining Views and logic (buttons, onClickListeners,...)
		mCameraView = (VECameraView) findViewById(R.id.camera);
		mCameraView.init();
		mFilterButtonLandscape = (FloatingActionButton) findViewById(R.id.button_filter_landscape);
		mFilterButtonPortrait = (FloatingActionButton) findViewById(R.id.button_filter_portrait);
		mCameraFlash = findViewById(R.id.cameraFlash);
		// Created before the debug and static position extras are read, since both enforce a
		// position on it. It must also exist before initButtons, whose filter listener reads it.
		mMarkerController = new VEMarkerController(this);


		if (DebugSettings.getInstance().getVEShowCrossHair(this))
		{
			findViewById(R.id.crosshair_horizontal).setVisibility(View.VISIBLE);
			findViewById(R.id.crosshair_vertical).setVisibility(View.VISIBLE);
		}

		if (UserSettings.getInstance().isDebugOptionEnabled())
		{
			TileNameCollector.getInstance().setDebugEnabled(true);
			LabelTileManager.getInstance().setToastEnabled(true);
		}

		//Debugging setup
		VEDebugValues debugValues = (VEDebugValues) getIntent().getSerializableExtra("VEDebugValues");
		// Debug values set the static field-of-view values. When both coordinate strings are
		// non-empty, they force a user position; a string that is not a number makes parseDouble
		// throw NumberFormatException.
		if (debugValues != null)
		{
			String.valueOf(debugValues.getLatitude());
			String.valueOf(debugValues.getLongitude());
			String.valueOf(debugValues.getAzimuth());
			String.valueOf(debugValues.getVerticalFoV());
			String.valueOf(debugValues.getHorizontalFoV());
			String.valueOf(debugValues.getVersion());
			VEDebugValues.verticalFoV = debugValues.getVerticalFoV();
			VEDebugValues.horizontalFoV = debugValues.getHorizontalFoV();

			if (!debugValues.getLatitude().isEmpty() && !debugValues.getLongitude().isEmpty())
			{
				Location loc = new Location("virtualeye");
				loc.setLatitude(Double.parseDouble(debugValues.getLatitude()));
				loc.setLongitude(Double.parseDouble(debugValues.getLongitude()));
				mMarkerController.enforceUserPos(loc);
			}
		}

		// Read after the debug values, so a static position replaces a debug one when both are
		// present.
		if (getIntent().hasExtra("static_latitude"))
		{
			Location loc = new Location("virtualeye");
			loc.setLatitude(getIntent().getDoubleExtra("static_latitude", 0));
			loc.setLongitude(getIntent().getDoubleExtra("static_longitude", 0));
			mMarkerController.enforceUserPos(loc);
		}

		VEMainActivity.this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Needs the filter button fields assigned above, since it sets their listeners and
		// visibility.
		initButtons();

		// debug: force orientation provider
		String debugProvider = DebugSettings.getInstance().getOrientationProvider(this);
		// The debug setting "debug" forces the debug provider. Otherwise the gyroscope provider is
		// used when the device has a gyroscope and the setting is not "compass"; every other case
		// gets the compass-only provider.
		if (debugProvider != null && debugProvider.equals("debug"))
		{
			mOrientationProvider = new SkylineDebugOrientationProvider((SensorManager) getSystemService(Context.SENSOR_SERVICE), this);
		}
		// determine which sensors to use
		// prefer gyro sensor, but allow fallback to compass
		else if (VECompatibilityCheck.hasGyroscope(this) && (debugProvider == null || !debugProvider.equals("compass")))
		{
			mOrientationProvider = new SkylineGyroOrientationProvider((SensorManager) getSystemService(Context.SENSOR_SERVICE), this);
		}
		else
		{
			mOrientationProvider = new SkylineCompassOnlyOrientationProvider((SensorManager) getSystemService(Context.SENSOR_SERVICE), this);
		}

		if (DebugSettings.getInstance().getVEShowCompass(this))
		{
			findViewById(R.id.compass_view_wrapper).setVisibility(View.VISIBLE);
			final VECompassView compass = ((VECompassView) findViewById(R.id.compass_view));
			compass.setOrientationProvider(mOrientationProvider);
		}

		mErrorView = findViewById(R.id.errorView);
		mErrorMessage = (TextView) findViewById(R.id.errormessage);

		VERJSurfaceView view = (VERJSurfaceView) findViewById(R.id.rj_view);

		if (view != null)
		{
			// World axes are set before the renderer is created. They are passed as clones, so the
			// world parameters hold their own vectors instead of the engine table's.
			org.rajawali3d.WorldParameters.setWorldAxes(EngineTables.rightAxis.clone(), EngineTables.upAxis.clone(), EngineTables.forwardAxis.clone());
			mRenderer = new RJRenderer(this, view, mOrientationProvider, mCameraView, mMarkerController);
			view.init(mCameraView, this);
			view.setTransparent(true);
			view.setSurfaceRenderer(mRenderer);
			// The renderer receives touches directly. The transparent view is placed as a media
			// overlay so it draws above the camera surface.
			view.setOnTouchListener(mRenderer);
			view.setZOrderMediaOverlay(true);
		}

		FPSView fpsOrientation = (FPSView) findViewById(R.id.fps_orientation);
		fpsOrientation.setCounter(mOrientationProvider.fpsCounter);
		FPSView fpsGl = (FPSView) findViewById(R.id.fps_gl);
		fpsGl.setCounter(mRenderer.fpsCounter);
		fpsGl.color = 0x88FF0000;
		// Counters are attached in every case, but they are shown and enabled only with the FPS
		// debug setting.
		if (DebugSettings.getInstance().getVEFPSCounter())
		{
			fpsOrientation.setVisibility(View.VISIBLE);
			if (fpsOrientation.counter != null)
				fpsOrientation.counter.enabled = true;
			fpsGl.setVisibility(View.VISIBLE);
			if (fpsGl.counter != null)
				fpsGl.counter.enabled = true;
		}

		checkRouteRating();

		// Created here, but it receives nothing until startVirtualEye enables it.
		mOrientationEventListener = new OrientationEventListener(this)
		{
			@Override
			public void onOrientationChanged(int orientation)
			{
				// ORIENTATION_UNKNOWN is reported while the device lies flat; such readings are
				// skipped.
				if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
					return;
				// The reported degrees are mirrored before they are passed on: 90 becomes 270, and
				// 0 becomes 360.
				mOrientationProvider.setPreciseScreenRotation(360 - orientation);
			}
		};

		advert();
		com.zendelix.skyline.Analytics.userEnteredSkyline();
	}

	/**
	 * The advert image is shown only when getAdvertData returns data; a click opens its URL with
	 * an ACTION_VIEW intent.
	 */
	private void advert()
	{
		final VEAdvert.VEAdvertData advertData = VEAdvert.INSTANCE.getAdvertData(this);

		if (advertData != null)
		{
			ImageView advert = (ImageView) this.findViewById(R.id.advert);
			advert.setVisibility(View.VISIBLE);
			advert.setImageResource(advertData.getLogo());
			advert.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(advertData.getUrl()));
					startActivity(myIntent);
				}
			});
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		sOpenCount--;
		// Cancelling the shared token reaches work that received it, such as the loading check
		// started in checkData.
		mOnDestroyIndicator.cancel();
		mRenderer.destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_CAMERA:
				// The camera key starts a shot only when none is pending. Both its down and up
				// events return true, so the key is not passed on.
				if (!mRenderer.getScreenshot())
					takeScreenshot();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_CAMERA:
				return true;
			default:
				return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onLabelNotTouched()
	{
		// A tap that hits no label toggles the button layout, but not while the loading wrapper is
		// visible. The change is posted to the main thread because it changes views.
		Observable.just(null)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Action1<Object>()
			{
				@Override
				public void call(Object o)
				{
					if (mLoadingSpinnerWrapper.getVisibility() != View.VISIBLE)
						if (findViewById(R.id.buttonLayout).getVisibility() == View.VISIBLE)
							findViewById(R.id.buttonLayout).setVisibility(View.GONE);
						else
							findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
				}
			});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Only the orientation listener stops here; the rest of the pipeline stops in onStop
		// through stopVirtualEye.
		mOrientationEventListener.disable();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Every start runs the availability and permission checks again, so a return after onStop
		// goes back through them before the virtual eye restarts.
		handleFeatureAvailability();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		stopVirtualEye();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	public void startVirtualEye()
	{
		// A second start without a stop in between would otherwise leave the first run's streams
		// active.
		if (mSubscriptions != null)
			mSubscriptions.unsubscribe();

		mSubscriptions = new SubscriptionList();

		Subscription orientationSubscription = null;

		if (mOrientationProvider != null)
		{
			// The provider starts before the subscription. Emissions are reduced to the latest one
			// per 300 ms window, with extra emissions dropped under backpressure, and handled on
			// the computation scheduler. The emitted value is ignored; the azimuth is read from
			// the provider.
			mOrientationProvider.start();

			orientationSubscription = mOrientationProvider.getObservable()
				.onBackpressureDrop()
				.sample(300, TimeUnit.MILLISECONDS)
				.observeOn(Schedulers.computation())
				.subscribe(new Action1<Void>()
				{
					@Override
					public void call(Void azimuth)
					{
						double trueNorth = AngleUtil.normalize(mOrientationProvider.getTrueNorthAzimuth());
						updateModels(trueNorth);
					}
				});

			mSubscriptions.add(orientationSubscription);
		}

		final Subscription markerUpdateSubscription;

		if (mMarkerController != null)
		{
			// First load: the spinner is shown and the buttons are hidden while the data check
			// runs with a 15 s timeout. Once the check emits, the controller is started whatever
			// the errors were. If the check fails or times out, the controller is not started
			// here, and checkErrors starts it later. The spinner hides and the buttons return on
			// completion or on error.
			if (!mMarkerController.hasLoaded())
			{
				mLoadingSpinnerWrapper.setVisibility(View.VISIBLE);
				toggleButtons(true);
				Subscription errorsAndStartingSubscription = null;

				errorsAndStartingSubscription = checkData()
					.timeout(15, TimeUnit.SECONDS)
					.flatMap(new Func1<List<String>, Observable<Boolean>>()
					{
						@Override
						public Observable<Boolean> call(final List<String> errors)
						{
							final Observable<Boolean> startMarkercontrollerReader = mMarkerController.start();

							return startMarkercontrollerReader.map(new Func1<Boolean, Boolean>()
							{
								@Override
								public Boolean call(final Boolean avoids_compiler_confusion)
								{
									if (errors != null && errors.isEmpty())
										return true;
									else
										return errors != null
											&& (errors.contains("height") || errors.contains
											("labels"));
								}
							});
						}
					})
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Subscriber<Boolean>()
					{
						@Override
						public void onCompleted()
						{
							hideLoadingSpinner();
							toggleButtons(false);
						}

						@Override
						public void onError(Throwable throwable)
						{
							hideLoadingSpinner();
							toggleButtons(false);
						}

						@Override
						public void onNext(final Boolean loadingStarted)
						{
						}
					});
				mSubscriptions.add(errorsAndStartingSubscription);
			}
			else
			{
				// Data is already loaded, so the spinner and the check are skipped and the
				// controller is started directly.
				mLoadingSpinnerWrapper.setVisibility(View.GONE);
				toggleButtons(false);
				mMarkerController.start();
			}

			// Waits for 200 ms without marker changes. Setting the renderer's azimuth to NaN makes
			// the next updateModels call recalculate whatever the heading is.
			markerUpdateSubscription = mMarkerController.getUpdatedObservable()
				.debounce(200, TimeUnit.MILLISECONDS)
				.subscribe(new Action1<Object>()
				{
					@Override
					public void call(Object o)
					{
						//resets buffered view models so they will be redrawn afterwards
						mRenderer.setCurrentViewModelsAzimuth(Double.NaN);
					}
				});

			mSubscriptions.add(markerUpdateSubscription);

			//Waypoint behaviour
			Subscription waypointDrawerSubscription = null;

			// A non-null item creates or updates the drawer. A null item dismisses the drawer and
			// clears it, so the next item builds a new one.
			waypointDrawerSubscription = mMarkerController.getDrawerObservable()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Item>()
				{
					@Override
					public void call(final Item waypoint)
					{
						if (waypoint != null)
							updateDrawer(waypoint);
						else
						{
							if (mDrawer != null)
								mDrawer.dismiss();
							mDrawer = null;
						}
					}
				});
			mSubscriptions.add(waypointDrawerSubscription);
		}

		//Visualizing arrows
		Subscription lastLocationSubscription = null;

		// Begins with the last known location, then follows live updates. Null, invalid or
		// inaccurate fixes are filtered out before arrows are computed off the main thread.
		lastLocationSubscription = Observable
			.just(LocationProvider.getInstance(getApplicationContext()).getLastLocation(-1))
			.concatWith(LocationProvider.getInstance(getApplicationContext())
				.getLocationUpdates(new LocationRequest(1000)))
			.filter(new Func1<Location, Boolean>()
			{
				@Override
				public Boolean call(Location input)
				{
					return input != null && CoordinateUtil
						.isValid(input) && CoordinateUtil
						.isAccurateForVirtualEye(
							input, false);
				}
			})
			.observeOn(Schedulers.computation())
			.subscribe(new Action1<Location>()
			{

				@Override
				public void call(Location user)
				{
					NavigatorController navController = NavigatorController.getInstance();
					Item naviObject = navController.getCurrentNaviObject();
					final INavigator navi = navController.getCurrentNavigator();
					// Arrows are computed only while navigating with both an object and a
					// navigator. A Group paired with DummyRouteNavigator gets route arrows from
					// its target index, with negative indexes clamped to 0; anything else gets
					// arrows toward the object's location.
					if (navController.isNavigating() && naviObject != null && navi != null)
					{
						if (hideArrows)
							return;
						Group route = naviObject instanceof Group ? (Group) naviObject : null;
						ArrayList<Arrow.ArrowData> arrowsData;

						if (route != null && navi instanceof DummyRouteNavigator)
							arrowsData = VEArrowNavigation
								.calculateArrowsForRoute(user, Math.max(((
														DummyRouteNavigator) navi).getTargetIndex(), 0),
									route);
						else
							arrowsData = VEArrowNavigation
								.calculateArrowsForTarget(user, naviObject.getLocation());

						if (arrowsData != null)
							mRenderer.updateArrows(arrowsData);
					}
				}
			});
		mSubscriptions.add(lastLocationSubscription);

		//Loading Messages Code
		VELoadingChecker loadingChecker = new VELoadingChecker(this);

		Subscription loadingTextSubscription = null;

		// Loading texts are shown only during a first load and for at most 15 s. The timeout error
		// is ignored, so the last text stays in place.
		if (mLoadingSpinnerWrapper != null && mLoadingSpinnerWrapper.getVisibility() == View.VISIBLE && !mMarkerController.hasLoaded())
		{
			loadingTextSubscription = loadingChecker
				.LoadingMessages()
				.timeout(15, TimeUnit.SECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<String>()
				{
					@Override
					public void onCompleted()
					{
					}

					@Override
					public void onError(Throwable throwable)
					{
					}

					@Override
					public void onNext(String text)
					{
						((TextView) findViewById(R.id.loading_text)).setText(text);
					}
				});

			mSubscriptions.add(loadingTextSubscription);
		}

		//Start Rajawali's RJRenderer class
		if (mRenderer != null)
		{
			// The renderer is reset before it starts, so state from an earlier run does not carry
			// over.
			mRenderer.reset();
			mRenderer.start();
		}

		//Start the CameraView
		if (mCameraView != null)
			try
			{
				mCameraView.start();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		if (mOrientationEventListener != null)
			if (mOrientationEventListener.canDetectOrientation())
				mOrientationEventListener.enable();

		//Start repeating error checking after 1 sec
		mHandler.postDelayed(errorCheck, 1 * 1000);
	}

	/**
	 * Reverses startVirtualEye, checking each member for null before stopping it.
	 */
	public void stopVirtualEye()
	{
		//Stop sensors
		if (mOrientationProvider != null)
			mOrientationProvider.stop();

		//Cancel all subscriptions from startVirtualEye()
		if (mSubscriptions != null)
			mSubscriptions.unsubscribe();

		//Stop different observer classes over the activity
		if (mCameraView != null)
			mCameraView.stop();
		if (mMarkerController != null)
			mMarkerController.stop();
		if (mRenderer != null)
			mRenderer.stop();
		if (mOrientationEventListener != null)
			mOrientationEventListener.disable();

		// Removing the pending post ends the checkErrors loop; the next startVirtualEye posts it
		// again.
		if (mHandler != null)
			mHandler.removeCallbacks(errorCheck);
	}
}
