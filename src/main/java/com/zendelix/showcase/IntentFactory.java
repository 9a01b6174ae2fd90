/*
 * Builds Android intents for the rest of the app and never starts them itself. Some open other
 * apps or system screens: store pages, maps, the dialer, email, system settings and share sheets.
 * Others target MainActivity with custom action strings and extras. Several methods return null
 * when no activity resolves the intent, so callers must check for null before starting it. The
 * file-sharing and Skyline paths all use the same FileProvider authority string, and shared files
 * get read permission for the receiving app.
 */
package com.zendelix.showcase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.gozo.R;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.utils.parcelable.stubs.OoiSnippetWrapper;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.skyline.SkylineLaunchConfig;
import com.zendelix.skyline.main.VEMainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.shell.AppConfig;
import app.shell.WearableBridge;

import app.ui.fragments.AppLaunchIntents;
import app.ui.fragments.ColorUtils;

import app.viewmodel.ShareViewModel;

import app.units.format.FormatterFactory;

import units.UnitSystem;

import app.menu.ActionModel;

import androidx.core.content.ContextCompat;

import app.resources2.IconResolver;

/**
 * Helper and factory class for common intents.
 */
public class IntentFactory {

    /**
     * Points the store's subscription page at this app by adding the application package as the
     * "package" query parameter. With a null sku, only that parameter is sent.
     * appendQueryParameter encodes both values.
     */
    public static Intent createPlayStoreSubscriptionsIntent(Context context, String sku) {
        Uri.Builder builder = Uri
                .parse("https://play.google.com/store/account/subscriptions")
                .buildUpon()
                .appendQueryParameter("package", context.getApplicationContext().getPackageName());

        if (sku != null) {
            builder.appendQueryParameter("sku", sku);
        }

        return new Intent(Intent.ACTION_VIEW, builder.build());
    }

    /**
     * The tag is concatenated as given, without encoding, as the last path segment. For example,
     * "sunset" becomes ".../explore/tags/sunset".
     */
    public static Intent createInstagramTagIntent(String instagramTag) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.instagram.com/explore/tags/".concat(instagramTag)));
    }

    /**
     * Returns a VIEW intent only when the package manager finds an activity for the URI. A null
     * URI and an unhandled URI both give null, so the result can always be passed to startActivity
     * after a null check.
     */
    public static Intent createIfResolvable(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            return intent;
        }
        return null;
    }

    /**
     * A null URL returns null before Uri.parse is reached. Anything else goes through the same
     * resolve check as createIfResolvable.
     */
    public static Intent createIfResolvableFromUrl(Context context, String url) {
        if (url == null) {
            return null;
        }

        return createIfResolvable(context, Uri.parse(url));
    }

    /**
     * The "package:" URI with this app's own package name selects this app's details page in the
     * system settings.
     */
    public static Intent createAppSettingsIntent(Context context) {
        return new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * On devices the helper flags, it tries the helper's vendor battery screen and falls back to
     * the general settings root when that helper returns null. All other devices get the standard
     * battery saver screen, so the result is never null.
     */
    @NonNull
    public static Intent createBatterySaverSettingsIntent(Context context) {
        if (AppLaunchIntents.isSamsungDevice()) {
            Intent samsungBatteryIntent = AppLaunchIntents.getSamsungBatteryIntent(context);
            return samsungBatteryIntent != null
                    ? samsungBatteryIntent
                    : new Intent(Settings.ACTION_SETTINGS);
        }

        return new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
    }

    /**
     * The number is concatenated raw into the URI, so Uri.parse treats any '#' or '?' in it as URI
     * syntax. ACTION_DIAL only fills in the dialer and places no call.
     */
    public static Intent createDialIntent(String phone) {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:".concat(phone)));
    }

    public static Intent createEmailIntent(Context context, String emailAddress) {
        // EXTRA_EMAIL expects a String array, so the single address is wrapped in one.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // The mailto data limits resolution to apps that handle email. Null is returned when none
        // does.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});

        if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
            return emailIntent;
        }
        return null;
    }

    /**
     * @param title    the title of the chooser
     * @param mimeType e.g. "image/&#42;", "video/&#42;"
     * @return An {@link Intent} containing a file picker chooser.
     */
    public static Intent createFilePickerIntent(String title, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (mimeType.equals("image/*")) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        intent.setType(mimeType);
        // The chooser is shown even when only one app matches, with the given title.
        return Intent.createChooser(intent, title);
    }

    @Nullable
    public static Intent createHealthConnectInstallIntent(Context context) {
        // With no node id from the bridge there is nothing to put in the "id" parameter, so null
        // is returned.
        if (WearableBridge.INSTANCE.getNodeId() == null) {
            return null;
        }

        // Builds a store deep link whose "id" query parameter is the bridge's node id and whose
        // "url" parameter holds the onboarding link.
        Uri uri = Uri.parse("market://details")
                .buildUpon()
                .appendQueryParameter("id", WearableBridge.INSTANCE.getNodeId())
                .appendQueryParameter("url", "healthconnect://onboarding")
                .build();

        // setPackage pins the intent to the store app so no other handler can take it. The overlay
        // and callerId extras are read by that store app. No resolve check is done here.
        return new Intent(Intent.ACTION_VIEW)
                .setPackage("com.android.vending")
                .setData(uri)
                .putExtra("overlay", true)
                .putExtra("callerId", context.getPackageName());
    }

    public static Intent createNavigationIntent(@NonNull Context context, @NonNull ApiLocation apiLocation) {
        // The coordinates appear twice, as the geo point and as the "q" query that maps apps
        // search for. For example, 47.5 and 9.7 give "geo:47.5,9.7?q=47.5,9.7".
        Uri geoUri = Uri.parse("geo:" + apiLocation.getLatitude() + "," + apiLocation.getLongitude() + "?q="
                + apiLocation.getLatitude() + "," + apiLocation.getLongitude());

        return Intent.createChooser(new Intent(Intent.ACTION_VIEW, geoUri),
                context.getString(R.string.gettingThere));
    }

    /**
     * Uri.fromParts puts the number in the scheme-specific part and encodes it, so '#' or '?' stay
     * part of the number. createDialIntent's raw concatenation does not do this.
     */
    public static Intent createCallIntent(String phone) {
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
    }

    /** An intent viewing the URL in an external app, or null when no app handles it. */
    public static Intent createViewIntent(Context context, String url) {
        return createIfResolvableFromUrl(context, url);
    }

    /**
     * Behaves exactly like createViewIntent: it returns null for a null URL or when no app can
     * open it.
     */
    public static Intent createOpenUrlIntent(Context context, String url) {
        return createIfResolvableFromUrl(context, url);
    }

    /** Lets the user pick a maps app that plans the approach route to the point. */
    public static Intent createPlanRouteIntent(@NonNull Context context, @NonNull ApiLocation point) {
        // Builds a directions URL with api=1 and the destination as "lat,lng".
        // appendQueryParameter encodes the comma, so 47.5 and 9.7 become "destination=47.5%2C9.7".
        Uri uri = Uri.parse("https://www.google.com/maps/dir/").buildUpon()
                .appendQueryParameter("api", "1")
                .appendQueryParameter("destination", point.getLatitude() + "," + point.getLongitude())
                .build();
        return Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), context.getString(R.string.gettingThere));
    }

    /**
     * Delegates to createOfflineDialogIntent. createDownloadsIntent and createShowMenuIntent below
     * are likewise one-line delegates.
     */
    public static Intent createOfflineOverviewIntent(Context context) {
        return createOfflineDialogIntent(context);
    }

    public static Intent createDownloadsIntent(Context context) {
        return createOfflineMapsIntent(context);
    }

    public static Intent createShowMenuIntent(Context context, ActionModel menuItem) {
        return createMenuItemIntent(context, menuItem);
    }

    public static Intent createOfflineDialogIntent(Context context) {
        // The explicit MainActivity component plus a custom action make up these internal intents.
        // The offline dialog, offline maps and download-new-map intents carry no extras, so only
        // their action strings tell them apart.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.OFFLINE_DIALOG_INTENT_ACTION");
        return intent;
    }

    public static Intent createOfflineMapsIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.OFFLINE_MAPS_INTENT_ACTION");
        return intent;
    }

    public static Intent createOoiIntent(Context context, String ooiId) {
        Uri uri = Uri.parse(context.getString(R.string.app__url_scheme)
                .concat("://ooi/")
                .concat(ooiId));

        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static Intent createDownloadNewMapIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.OPEN_DOWNLOAD_NEW_MAP_ACTION");
        return intent;
    }

    /**
     * @return An {@link Intent} with the action provided by {@link WearableBridge}, or null if no activity handles it.
     */
    public static Intent createPreferredAppIntent(Context context) {
        // The bridge's device name is used as the intent action. The intent is returned only if
        // some activity declares that action, and null otherwise.
        Intent intent = new Intent(WearableBridge.INSTANCE.getDeviceName());
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            return intent;
        }
        return null;
    }

    public static Intent createShareFileIntent(Context context, File file, String mimeType, String chooserTitle) {
        return createShareFileWithTextIntent(context, file, mimeType, chooserTitle, null, false);
    }

    /**
     * @param file          a non null file, which will be used as Uri
     * @param mimeType      if null, set to "&#42;/&#42;"
     * @param chooserTitle  the chooser title
     * @param text          text to describe file
     * @param showErrorToast true to show toast when error occurs
     * @return An {@link Intent} that resolves an intent to share file. Returns null if fails.
     */
    public static Intent createShareFileWithTextIntent(Context context, File file, String mimeType, String chooserTitle, String text, Boolean showErrorToast) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Configuration sharedConfiguration = OA.getSharedConfiguration();
        // The shared configuration may be missing, so every log call below checks for a logger
        // first.
        Logger logger = sharedConfiguration != null ? sharedConfiguration.getLogger() : null;
        if (logger != null) {
            logger.i("IntentFactory::shareFileIntent", "Try to create shareFileIntent with title: " + chooserTitle, false);
        }
        // These existence and type checks only log and optionally toast; they never return.
        // Whether an intent is built is decided solely by the FileProvider lookup below.
        if (!file.exists() && logger != null) {
            logger.e("IntentFactory::shareFileIntent", "Provided file does not exist", false);
            if (showErrorToast) {
                Toast.makeText(context, "Provided file does not exist", Toast.LENGTH_LONG).show();
            }
        }
        if (!file.isFile() && logger != null) {
            logger.e("IntentFactory::shareFileIntent", "Provided file is invalid", false);
            if (showErrorToast) {
                Toast.makeText(context, "Provided file is invalid", Toast.LENGTH_LONG).show();
            }
        }

        if (logger != null) {
            logger.d("IntentFactory:shareFileIntent", "Path: " + file.getAbsolutePath(), false);
        }

        Uri uri = null;
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority. The catch turns that into a logged error, an optional
            // toast and a null result.
            uri = FileProvider.getUriForFile(
                    context, "com.zendelix.gozo.files", file);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            if (logger != null) {
                logger.e("IntentFactory::shareFileIntent", "Failed to get uri for file with exception: ", ex, false);
            }
            if (showErrorToast) {
                Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
            }
        }

        // uri stays null when the FileProvider lookup failed
        if (uri == null) {
            return null;
        }

        intent.setType(mimeType == null ? "*/*" : mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        // Text may be null, in which case EXTRA_TEXT is stored as null.
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Lets the chosen app read the content URI, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return Intent.createChooser(intent, chooserTitle);
    }

    public static Intent createShareFilesIntent(Context context, List<File> files, String chooserTitle) {
        // Exactly one file is routed through the single-file path, which returns null when the URI
        // lookup fails. An empty list falls through to ACTION_SEND_MULTIPLE with an empty stream
        // list.
        if (files.size() == 1) {
            return createShareFileIntent(context, files.get(0), null, chooserTitle);
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");

        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            // Unlike the single-file path, an IllegalArgumentException from getUriForFile is not
            // caught here and propagates to the caller.
            uris.add(FileProvider.getUriForFile(context, "com.zendelix.gozo.files", file));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // The subject is added only for a non-null title. The same title is also used for the
        // chooser.
        if (chooserTitle != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, chooserTitle);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return Intent.createChooser(intent, chooserTitle);
    }

    /**
     * @param apiLocation  a non-null {@link ApiLocation}, which will be used as coordinates
     * @param zoom         zoom level
     * @param chooserTitle the subject of the shared text
     * @return An {@link Intent} that resolves an intent to share a location, or null if no associated site is set
     */
    public static Intent createShareLocationIntent(@NonNull Context context, @NonNull ApiLocation apiLocation, int zoom, String chooserTitle) {
        double latitude = apiLocation.getLatitude();
        double longitude = apiLocation.getLongitude();
        // The site is looked up by resource name at run time. An id of 0 means the resource does
        // not exist, and the method then returns null.
        int stringRes = IconResolver.getResourceId(context, "app__associated_site", "string");
        if (stringRes != 0) {
            String associatedSite = context.getString(stringRes);
            String mapUrl = "https://" + associatedSite + "/map?wt=(" + latitude + ","
                    + longitude + ")#zc=" + zoom + "," + longitude + "," + latitude;
            // The link is shared as plain text, with chooserTitle as the subject and the chooser
            // titled by the share string.
            return new Intent(IntentFactory.createShareTextIntent(context, mapUrl, chooserTitle));
        }

        return null;
    }

    public static Intent createStoryIntent(Context context, ShareViewModel.ShareData data, Uri assetUri) {
        String packageName = context.getPackageName();
        final Intent intent;

        // Any shared item other than INSTAGRAM takes the else branch.
        if (data.getSharedItem() == AdBannerUtils.SharedItem.INSTAGRAM) {
            intent = new Intent("com.instagram.share.ADD_TO_STORY");
            intent.setType("image/*");
            intent.putExtra("source_application", packageName);
            intent.putExtra("interactive_asset_uri", assetUri);
            // This intent carries no grant flag, so read access to the asset is granted directly
            // to the target app's package before the intent is used.
            context.grantUriPermission(AdBannerUtils.SharedItem.INSTAGRAM.getPackageName(), assetUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else { // Facebook

            // startColor first holds only the alpha of the group colour, and that alpha is used
            // for both derived colours. Only the HSV value changes. With v = 0.8, the top colour
            // gets 0.4 and the bottom colour gets 0.76, so the top is clearly darker.
            int color = context.getColor(R.color.customer_colors__group_a);
            int startColor = Color.alpha(color);
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            float v = hsv[2];
            hsv[2] = v * 0.5F; // make darker
            int endColor = Color.HSVToColor(startColor, hsv);
            hsv[2] = v * 0.95F; // make slightly darker
            startColor = Color.HSVToColor(startColor, hsv);

            intent = new Intent("com.facebook.stories.ADD_TO_STORY");
            // The application id comes from a string resource found by name. hasShareTarget checks
            // that this resource exists before offering this target.
            intent.setType("image/jpeg")
                    .putExtra("com.facebook.platform.extra.APPLICATION_ID",
                            context.getString(IconResolver.getResourceId(context, "facebook__id", "string")))
                    .putExtra("interactive_asset_uri", assetUri)
                    .putExtra("top_background_color", ColorUtils.toHexString(endColor))
                    .putExtra("bottom_background_color", ColorUtils.toHexString(startColor));
            String bundleId = context.getString(R.string.app__bundle_id);
            // content_url is added only when a URL is present and the bundle id equals one of the
            // two listed values.
            if (data.getContentUrl() != null && (bundleId.equals("com.zendelix.Zendelix") || bundleId.equals("com.zendelix.showcase"))) {
                intent.putExtra("content_url", data.getContentUrl());
            }
        }

        // Both story intents are returned only if the target app resolves them, and null
        // otherwise.
        if (context.getPackageManager().resolveActivity(intent, 0) != null) {
            return intent;
        }
        return null;
    }

    /**
     * chooserTitle becomes the message subject, while the chooser itself is always titled with the
     * share string resource.
     */
    public static Intent createShareTextIntent(Context context, String text, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, chooserTitle);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(intent, context.getString(R.string.share));
    }

    /**
     * The bounds travel as a Parcelable extra. The variant is sent as its raw string value, or
     * null when no variant is given.
     */
    public static Intent createShowMapIntent(Context context, LatLngBounds latLngBounds, String baseMapIdentifier, BaseMapStyle.Name baseMapVariantIdentifier) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.SHOW_MAP_INTENT_ACTION");
        intent.putExtra("lat_lng_bounds", latLngBounds);
        intent.putExtra("base_map_identifier", baseMapIdentifier);
        intent.putExtra("base_map_variant_identifier", baseMapVariantIdentifier != null ? baseMapVariantIdentifier.mRawValue : null);
        return intent;
    }

    /**
     * Only the action model's menu item type is carried, under the "success_target_menu_item_type"
     * key.
     */
    public static Intent createMenuItemIntent(Context context, ActionModel actionModel) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.MENU_ITEM_INTENT_ACTION");
        intent.putExtra("success_target_menu_item_type", actionModel.getMenuItemType());
        return intent;
    }

    public static Intent createShowSettingsIntent(Context context, String preferenceRoot, String moduleTitle) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.SHOW_SETTINGS_INTENT_ACTION");
        // PreferenceFragmentCompat's own argument key is used so the value matches what that
        // fragment reads as its root. Both extras are left out when null.
        if (preferenceRoot != null) {
            intent.putExtra(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceRoot);
        }
        if (moduleTitle != null) {
            intent.putExtra("module_title", moduleTitle);
        }

        return intent;
    }

    public static Intent createShowSnippetIntent(Context context, OoiSnippet ooiSnippet) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION");
        // The snippet is wrapped so it can be stored as a Parcelable extra.
        intent.putExtra("ooi_snippet", new OoiSnippetWrapper(ooiSnippet));

        return intent;
    }

    public static Intent createSkylineIntent(Context c, boolean firebaseAnalyticsEnabled) {
        // The anonymous config below captures the context, the analytics flag and these
        // preferences. Each getter computes its value when Skyline calls it, so changes made after
        // this intent is built are still seen.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        return VEMainActivity.createIntent(c, new SkylineLaunchConfig() {
            @Override
            public String getFileProviderAuthority() {
                // Must match the authority used by the share methods above, so Skyline can build
                // content URIs for the same files.
                return "com.zendelix.gozo.files";
            }

            @Override
            public int getFabColor() {
                return ContextCompat.getColor(c, R.color.customer_colors__group_a);
            }

            @Override
            public int getIconOnWhiteColor() {
                return ContextCompat.getColor(c, R.color.customer_colors__group_b);
            }

            @Override
            public int getScreenshotWatermark(Context context) {
                return IconResolver.getResourceId(context, "skyline__screenshot_watermark", "drawable");
            }

            @Override
            public int getTextColor() {
                return ContextCompat.getColor(c, R.color.customer_colors__group_a_text);
            }

            @Override
            public boolean isDebugOptionEnabled() {
                // Debug options are off when the app config is not available.
                AppConfig config = OAApplication.getAppConfig(c);
                if (config != null) {
                    return config.isDebugOptionEnabled();
                }
                return false;
            }

            @Override
            public boolean isFirebaseAnalyticsEnabled() {
                return firebaseAnalyticsEnabled;
            }

            @Override
            public boolean getPersistSkylinePhotos() {
                // An unset preference counts as true, so photos are saved unless the user turned
                // this off.
                return preferences.getBoolean(c.getString(R.string.preference_key_app_general_save_images_to_storage), true);
            }

            @Override
            public boolean getUserLikesImperialUnits() {
                // Imperial units are reported only when the formatter resolves distances to
                // IMPERIAL; any other system gives false.
                return FormatterFactory.create(c).resolvedDistanceUnits() == UnitSystem.IMPERIAL;
            }
        });
    }

    /**
     * @param sharedItem one of the supported platforms
     * @return true if at least one target is found
     */
    public static Boolean hasShareTarget(Context context, AdBannerUtils.SharedItem sharedItem) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        // Lists every activity that accepts an image send. The loop looks for the requested
        // platform's package among them.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

        boolean foundOne = false;
        for (ResolveInfo info : resolveInfos) {
            String packageName = info.activityInfo.packageName;

            switch (sharedItem) {
                case INSTAGRAM:
                    // foundOne is reassigned for each entry, but the loop stops on the first
                    // match, so a true value is never lost.
                    foundOne = packageName.equals(AdBannerUtils.SharedItem.INSTAGRAM.getPackageName());
                    break;
                case FACEBOOK:
                    if (packageName.equals(AdBannerUtils.SharedItem.FACEBOOK.getPackageName())) {
                        // A FACEBOOK match counts only if the feature flag is on and the
                        // "facebook__id" string resource exists, since createStoryIntent needs
                        // that id.
                        foundOne = context.getResources().getBoolean(R.bool.facebook__enabled) &&
                                IconResolver.hasResource(context, "facebook__id", "string");
                    }
                    break;
            }

            if (foundOne) {
                break;
            }
        }

        // Boxes the primitive into the method's Boolean return type.
        return foundOne ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Creates a document picker (SAF) intent.
     *
     * @param targetingFragment       an instance of BaseFragment (e.g. 'this')
     * @param acceptedMimeTypes       can be null, or e.g. {"application/zip", "text/plain"}
     */
    public static Intent createDocumentPickerIntent(BaseFragment targetingFragment, String[] acceptedMimeTypes) {
        // Same as the multi-select variant with multiple selection turned off.
        return createMultiSelectDocumentPickerIntent(targetingFragment, acceptedMimeTypes, false);
    }

    /**
     * Creates a document picker (SAF) intent.
     *
     * @param targetingFragment an instance of BaseFragment (e.g. 'this')
     * @param acceptedMimeTypes can be null, or e.g. {"application/zip", "text/plain"}
     * @param allowMultiple     allows to pick more than one file at a time
     */
    public static Intent createMultiSelectDocumentPickerIntent(BaseFragment targetingFragment, String[] acceptedMimeTypes, boolean allowMultiple) {
        if (acceptedMimeTypes == null) {
            acceptedMimeTypes = new String[]{"*/*"};
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(acceptedMimeTypes.length == 1 ? acceptedMimeTypes[0] : "*/*");

        if (acceptedMimeTypes.length > 1) {
            intent.setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimeTypes);
        }

        // The extra is always written, so false is sent explicitly when multiple selection is off.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        return intent;
    }
}
