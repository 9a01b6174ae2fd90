/*
 * Turns intents the activity receives into navigation calls on the host delegate: app-scheme
 * links, owned https links, file and content URIs, and several custom actions. handleIntent reads
 * the action, clears it on the original intent, and dispatches a copy by action, then by scheme,
 * host and path. Many openers are posted to the main looper and look up the current map container
 * through navigator.getParentDelegate() when they run. Login-gated screens go through
 * UserAccessGate callbacks that either show the target or ask for a login with a follow-up target.
 * Static helpers turn bundle extras and URL query or fragment text into filter queries, camera
 * positions and locations, and handleClickAction wraps a click_action extra in a view intent
 * before dispatching it.
 */
package app.shell;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.gozo.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.pelvanix.PelvaNix;
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.ExternalAppLinks;
import com.zendelix.showcase.pelvanix.PelvaNixDialogs;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapContainerFragment;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.offline.OfflineTypes;

import app.access.UserAccessGate;
import app.action2.ActionRequest;
import androidx.appcompat.app.AppCompatActivity;
import app.foryou.ForYouFragment;
import app.gallery2.SnippetListFragment;
import app.fragments.AuthenticatedWebFragment;
import app.fragments.ChallengesFragment;
import app.fragments.DiscoverFragment;
import app.fragments.MapListDestination;
import app.fragments.MapListDestination.ViewType;
import app.fragments.MapSearchFragment;
import app.fragments.MyChallengesFragment;
import app.fragments.MyPageFragment;
import app.fragments.OfflineDownloadFragment;
import app.fragments.OoiDetailsFragment;
import app.fragments.ResetPasswordFragment;
import app.fragments.TrackRecorderFragment2;
import app.fragments.UserProfileEditFragment;
import app.fragments.UserProfileFragment;
import app.fragments.UserStatsFragment;
import app.fragments.WebLoginFragment;
import app.fragments.WebViewFragment2;

import app.offline.SaveOfflineDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import app.maplayers.MapLayersFragment;
import app.map.BoundsCalculator;
import app.menu.ActionModel;
import app.menu.Navigator;
import app.settings.MembershipFragment;
import settings.SettingsFragment;
import app.geo.ProjectRegionChecker;
import app.ui.fragments.SnippetFactory;
import app.live.MapContentLiveData;
import pelvanix.ui.PelvaNixFragment;
import app.resources2.IconResolver;
/**
 * Routes intents and deep links received by the activity to the matching screens.
 */
public class DeepLinkHandler {

    /**
     * Host delegate behind every screen change in this class; each posted opener also asks it for
     * the current map container through getParentDelegate() and does nothing when that is null.
     */
    public final BaseFragment.HostDelegate navigator;
    /**
     * Only the search-by-type branch of handleIntent uses this, to get the current map interaction
     * for the new search screen.
     */
    public final MapContainerFragment.MapController mapController;

    public DeepLinkHandler(@NonNull BaseFragment.HostDelegate navigator, @NonNull MapContainerFragment.MapController mapController) {
        this.navigator = navigator;
        this.mapController = mapController;
    }

    /**
     * True only when every bit of flag is set. With intent flags 0x30, flag 0x10 gives 0x30 & 0x10
     * = 0x10, which equals 0x10, so true; flag 0x18 gives 0x10, which is not 0x18, so false. A
     * flag of 0 is always true.
     */
    public static boolean hasFlag(@NonNull Intent intent, int flag) {
        return (intent.getFlags() & flag) == flag;
    }

    /**
     * Null-tolerant wrapper, so the delayed refresh that handleIntent posts for the 'ao' map link
     * does nothing when no map fragment was passed in.
     */
    public static void refreshMap(@Nullable MapFragment mapFragment) {
        if (mapFragment != null) {
            mapFragment.refreshMap();
        }
    }

    /**
     * Starts from a builder of defaultQuery and overrides only the type and the categories that
     * the bundle holds; absent keys keep the default's values. The keys match the extras
     * openRouteSearch writes. The bundle itself must not be null.
     */
    public static FilterQueryX filterFromBundle(FilterQueryX defaultQuery, Bundle bundle) {
        FilterQueryX.Builder builder = defaultQuery.newBuilder();
        if (bundle.getString("searchtype") != null) {
            // The raw string is handed to SearchType.from, and whatever that returns for an
            // unknown name is passed to type as is.
            builder.type(SearchType.from(bundle.getString("searchtype")));
        }
        if (bundle.getStringArray("categories") != null) {
            builder.categories(bundle.getStringArray("categories"));
        }
        return builder.build();
    }

    /**
     * A 'bbox' key wins over lat, lon and zoom: when it is present, a missing array or one with
     * other than four values gives null even if lat, lon and zoom are also set. Without 'bbox',
     * all three of lat, lon and zoom must be present; any two of them alone give null.
     */
    public static CameraPosition cameraFromBundle(MapBoxFragment.MapInteraction mapFragment, Bundle bundle) {
        if (bundle.containsKey("bbox")) {
            double[] bbox = bundle.getDoubleArray("bbox");
            if (bbox == null || bbox.length != 4) {
                return null;
            } else {
                // The camera is fitted to the box by the map interaction; openRouteSearch stores
                // the four bbox numbers in the order they appear in the link.
                return mapFragment.getCameraForBounds(BoundingBox.create(bbox));
            }
        } else if (bundle.containsKey("lat") && bundle.containsKey("lon") && bundle.containsKey("zoom")) {
            // Bundle.getDouble returns 0.0 for a key stored under another type, so a 'lat' saved
            // as a string would place the target at latitude 0.
            return new CameraPosition.Builder()
                    .target(new LatLng(bundle.getDouble("lat"), bundle.getDouble("lon")))
                    .zoom(bundle.getDouble("zoom"))
                    .build();
        } else {
            return null;
        }
    }

    /**
     * Extracts a latitude,longitude pair that follows 'wt=', with parentheses removed. If a '#'
     * follows the value, only the text up to the '#' is used; with no '#' the rest of the string
     * is used, but only if it contains no 'zc='. Example: 'wt=(47.5,11.2)#x' gives latitude 47.5
     * and longitude 11.2. Null, or text without 'wt=', gives null.
     */
    public static ApiLocation parseWtLocation(String queryParameter) {
        String[] parts = null;
        if (queryParameter != null && queryParameter.contains("wt=")) {
            int hashIndex = queryParameter.indexOf("#");
            // The '#' must come at least one character after 'wt='. A '#' before the value or
            // right after 'wt=' skips this branch, and because hashIndex is then not -1 the next
            // branch is skipped too, so null is returned.
            if (hashIndex > queryParameter.indexOf("wt=") + 3) {
                parts = queryParameter.substring(queryParameter.indexOf("wt=") + 3, queryParameter.indexOf("#"))
                        .replaceAll("\\(|\\)", "")
                        .split(",");
            } else if (hashIndex == -1 && !queryParameter.contains("zc=")) {
                parts = queryParameter.substring(queryParameter.indexOf("wt=") + 3)
                        .replaceAll("\\(|\\)", "")
                        .split(",");
            }
            // Parts beyond the second are ignored. A non-numeric part throws
            // NumberFormatException, and a value with no comma throws
            // ArrayIndexOutOfBoundsException, both to the caller.
            if (parts != null) {
                double lat = Double.parseDouble(parts[0]);
                double lng = Double.parseDouble(parts[1]);
                return new ApiLocation.Builder().latitude(lat).longitude(lng).build();
            }
        }
        return null;
    }

    /**
     * Reads zoom, longitude and latitude after 'zc=', in that order: 'zc=12,11.2,47.5' gives zoom
     * 12, longitude 11.2 and latitude 47.5. Everything after 'zc=' is used with parentheses
     * removed; a fourth comma value is ignored, but trailing text glued to the third value makes
     * parseDouble throw. Null or text without 'zc=' gives null.
     */
    public static CameraPosition parseZcCamera(String fragment) {
        if (fragment != null && fragment.contains("zc=")) {
            String s = fragment.substring(fragment.indexOf("zc=") + 3);
            String[] strings = s.replaceAll("\\(|\\)", "").split(",");
            double zoom = Double.parseDouble(strings[0]);
            double lat = Double.parseDouble(strings[2]);
            double lng = Double.parseDouble(strings[1]);
            return new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(zoom).build();
        }
        return null;
    }

    /**
     * Creates a copy of the intent extras with the intent action and data string added to it.
     *
     * @return a bundle with all the extras
     */
    public static Bundle extrasWithAction(Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent without extras still yields a bundle, so the two entries below are always
        // present; their values are null when the intent has no action or no data.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString("intent_action", intent.getAction());
        extras.putString("intent_action_data_string", intent.getDataString());
        return extras;
    }

    /**
     * First tries path segments at index 1 and then index 2 with OoiType.from, and returns the
     * first one that parses. Only when neither does, or the path has fewer than two segments, does
     * it fall back to substring checks on the whole path. Null uri, null path or no match gives
     * null.
     */
    @Nullable
    public final OoiType ooiTypeFromUri(Uri uri) {
        if (uri != null && uri.getPath() != null) {
            List<String> segments = uri.getPathSegments();
            OoiType ooiType = null;
            if (segments != null && segments.size() > 1) {
                ooiType = OoiType.from(segments.get(1));
                if (ooiType == null && segments.size() > 2) {
                    ooiType = OoiType.from(segments.get(2));
                }
                if (ooiType != null) {
                    return ooiType;
                }
            }

            // The checks run in order and the first hit wins; each word needs a slash on both
            // sides, so '/a/joint-trip/5' gives TEAM_ACTIVITY while a path ending in '/joint-trip'
            // gives null. Both '/author/' and '/member/' give USER.
            if (uri.getPath().contains("/author/") || uri.getPath().contains("/member/")) {
                ooiType = OoiType.USER;
            } else if (uri.getPath().contains("/route/")) {
                ooiType = OoiType.TOUR;
            } else if (uri.getPath().contains("/joint-trip/")) {
                ooiType = OoiType.TEAM_ACTIVITY;
            } else if (uri.getPath().contains("/media/")) {
                ooiType = OoiType.IMAGE;
            } else if (uri.getPath().contains("/accommodation/")) {
                ooiType = OoiType.LODGING;
            } else if (uri.getPath().contains("/list/")) {
                ooiType = OoiType.BASKET;
            } else if (uri.getPath().contains("/group/")) {
                ooiType = OoiType.SOCIAL_GROUP;
            } else if (uri.getPath().contains("/contribution/")) {
                ooiType = OoiType.COMMENT;
            } else if (uri.getPath().contains("/product/")) {
                ooiType = OoiType.PRODUCT;
            }

            return ooiType;
        } else {
            return null;
        }
    }

    /**
     * @return True if the intent was successfully consumed
     */
    public boolean handleIntent(@NonNull AppCompatActivity activity, @NonNull Intent intent, @Nullable MapFragment mapFragment) {
        String action = intent.getAction();
        Handler handler;
        if (action != null) {
            // The handler is tied to the main looper, so posted openers run after handleIntent has
            // returned and after the activity's intent has been replaced.
            handler = new Handler(Looper.getMainLooper());
        } else {
            return false;
        }

        // The copy keeps the action, data and extras for the branches and the posted runnables,
        // because the original loses its action just below.
        Intent intentCopy = new Intent(intent);

        // Clear the action so the same intent is not handled a second time.
        intent.setAction(null);
        // Both steps happen before the switch, so even an intent that no branch consumes is not
        // dispatched again from the activity's stored intent.
        activity.setIntent(intent);

        // Starts true; only the paths that find nothing to do set it to false.
        boolean consumed = true;

        switch (action) {
            case Intent.ACTION_VIEW: {
                // A view intent without a URI is not consumed.
                Uri data = intentCopy.getData();
                if (data == null) {
                    consumed = false;
                    break;
                }
                // URIs with neither of the app's two own schemes go through this block: file
                // import for content and file URIs, owned https links, or hand-off to another app.
                // Anything not handled there ends at consumed = false.
                if (!activity.getString(R.string.app__url_scheme).equals(data.getScheme()) &&
                        !activity.getString(R.string.app_uri_scheme_generic).equals(data.getScheme())) {
                    if ("content".equals(data.getScheme()) || "file".equals(data.getScheme())) {
                        // The tag lookup keeps a second import dialog from stacking when a URI
                        // arrives while one is already showing; that case reports the intent as
                        // not consumed.
                        if (activity.getSupportFragmentManager().findFragmentByTag(FileImportDialogFragment.class.getName()) == null) {
                            FileImportDialogFragment.newInstance(data)
                                    .show(activity.getSupportFragmentManager(), FileImportDialogFragment.class.getName());
                        } else {
                            consumed = false;
                        }
                        break;
                    }

                    if ("https".equals(data.getScheme())) {
                        // check if we own the domain (App links)
                        int callbackUrlsDomainsResId = IconResolver.getResourceId(activity, "app__associated_domains", "array");
                        if (callbackUrlsDomainsResId != 0) {
                            String[] callbackUrlsDomains = activity.getResources().getStringArray(callbackUrlsDomainsResId);
                            for (String callbackUrlsDomain : callbackUrlsDomains) {
                                if (callbackUrlsDomain.equals(data.getHost())) {
                                    // Only links on a listed domain whose path has a 'bb' segment,
                                    // with the feature flag on, are taken here. Other links on
                                    // those domains go on to the site checks below, which compare
                                    // against a separate host string.
                                    if (data.getPath() != null && data.getPathSegments().contains("bb") && activity.getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
                                        AppLogger.log("start following using deeplink");
                                        // Posting defers the link dialog until after handleIntent
                                        // returns; returning true right away skips the consumed
                                        // bookkeeping.
                                        handler.post(() -> openPelvaNixDeeplink(data));
                                        return true;
                                    }
                                }
                            }
                        }

                        // The path checks run in order and the first match returns true, even when
                        // no screen ends up shown. A path holding '/contribution/' is therefore
                        // treated as a contribution even if it also ends with one of the list
                        // suffixes ooiTypeFromPath knows.
                        int resId = IconResolver.getResourceId(activity, "app__associated_site", "string");
                        if (resId != 0 && activity.getString(resId).equals(data.getHost())) {
                            String path = data.getPath();

                            if (path != null && data.getPath().endsWith("/pro.html")) {
                                handler.post(() -> openProOffer(data));
                                return true;
                            } else if (path != null && data.getPath().endsWith("/routeplanner/")) {
                                Navigator.openRoutePlanner(navigator);
                                return true;
                            } else if (path != null && data.getPath().endsWith("/map/")) {
                                // The search feature gets the whole intent copy; if it does not
                                // take it, a new search screen is started with the same intent.
                                if (!navigator.handleFeatureWithIntent(ActionModel.SEARCH, intentCopy)) {
                                    navigator.startActivityWithSharedElements(MapSearchFragment.newInstance(null), intentCopy, null);
                                }
                                return true;
                            } else if (path != null && data.getPath().endsWith("/mypage/")) {
                                if (!navigator.handleFeature(ActionModel.COMMUNITY)) {
                                    navigator.showFragment(MyPageFragment.newInstance(), null);
                                }
                                return true;
                            } else if (path != null && data.getPath().endsWith("/mypage/for-you.html")) {
                                ForYouFragment forYou = ForYouFragment.newInstance();
                                navigator.showFragment(forYou, null);
                                return true;
                            } else if (path != null && data.getPath().endsWith("/mypage/track-stats.html")) {
                                handler.post(() -> showTrackStats(data));
                                return true;
                            } else if (path != null && data.getPath().contains("/contribution/")) {
                                // Only a purely numeric last segment counts as the id; otherwise
                                // nothing opens but the link still counts as handled.
                                String id = lastNumericSegment(data);
                                if (id != null && !id.isEmpty()) {
                                    navigator.showFragment(OoiDetailsFragment.newInstanceForId(id, ooiTypeFromUri(data)), null);
                                }
                                return true;
                            } else if (path != null && ooiTypeFromPath(data) != null) {
                                OoiType ooiType = ooiTypeFromPath(data);
                                // With challenges turned off, a challenge list link opens nothing
                                // but still returns true.
                                if (ooiType == OoiType.CHALLENGE) {
                                    if (activity.getResources().getBoolean(R.bool.challenges__enabled)) {
                                        navigator.showFragment(ChallengesFragment.newInstance(), null);
                                    }
                                } else if (ooiType == OoiType.BASKET) {
                                    // Falls back to a list-only screen of recommended lists when
                                    // the baskets feature does not take the intent.
                                    if (!navigator.handleFeatureWithIntent(ActionModel.PROJECT_BASKETS, intent)) {
                                        navigator.showFragment(
                                                MapListDestination.Companion.create(activity.getString(R.string.lists_recommendations), false, new ViewType[]{ViewType.LIST},
                                                        SnippetListFragment.newBuilder().setProjectBasketsQuery(
                                                                ProjectBasketsQuery.builder().selection(ProjectBasketsQuery.Selection.RECOMMENDED).build())),
                                                null
                                        );
                                    }
                                } else if (ooiType == OoiType.AVALANCHE_REPORT) {
                                    // Falls back to a screen with map and list views of all
                                    // avalanche reports when that feature does not take the
                                    // intent.
                                    if (!navigator.handleFeatureWithIntent(ActionModel.AVALANCHE_REPORTS, intent)) {
                                        navigator.showFragment(
                                                MapListDestination.Companion.create(
                                                        activity.getString(R.string.avalanche_allReports),
                                                        false,
                                                        new ViewType[]{ViewType.MAP, ViewType.LIST},
                                                        SnippetListFragment.newBuilder().setAvalancheReportQuery(
                                                                AvalancheReportQuery.builder().build(),
                                                                2500
                                                        )
                                                ),
                                                null
                                        );
                                    }
                                } else {
                                    // Other list types become a search filtered by type; a type
                                    // with no SearchType counterpart opens nothing and still
                                    // returns true.
                                    SearchType searchType = SearchType.from(ooiType);
                                    if (searchType != null) {
                                        FilterQueryX query = FilterQueryX.builder().type(searchType).build();
                                        List<MapBoxFragment.MapInteraction> mapResults = new ArrayList<>();
                                        // requestMapResult gets a collecting callback, and the
                                        // list is read right after the call; only a result
                                        // delivered before the call returns is seen, otherwise
                                        // mapResult is null and the search is built without a map
                                        // interaction.
                                        mapController.requestMapResult(mapResults::add);
                                        MapBoxFragment.MapInteraction mapResult = mapResults.isEmpty() ? null : mapResults.get(0);
                                        MapSearchFragment mapSearchFragment = Navigator.createMapSearch(mapResult, query);
                                        Bundle mapSearchArgs = mapSearchFragment.getArguments();
                                        // When the search fragment has arguments, they are
                                        // forwarded as extras of a new intent with a fixed action,
                                        // so the search feature can work from the same query;
                                        // without arguments a null intent is passed.
                                        Intent searchIntent = null;
                                        if (mapSearchArgs != null) {
                                            searchIntent = new Intent("com.zendelix.FORWARDED_TO_NAVIGATION_BAR_VIEW_MENU_ITEM");
                                            searchIntent.putExtras(mapSearchArgs);
                                        }
                                        if (!navigator.handleFeatureWithIntent(ActionModel.SEARCH, searchIntent)) {
                                            navigator.showFragment(mapSearchFragment, null);
                                        }
                                    }
                                }
                                return true;
                            } else if (path != null && ooiTypeFromUri(data) != null) {
                                String id = data.getLastPathSegment();
                                if (id != null) {
                                    String title = data.getQueryParameter("title");
                                    String shareUrl = data.getQueryParameter("share");
                                    String fragment = data.getEncodedFragment();
                                    // matches needs the whole fragment to equal 'share=1', so a
                                    // fragment like 'share=1&x' does not start sharing.
                                    boolean startWithShare = fragment != null && fragment.matches("share=1");
                                    OoiType ooiType = ooiTypeFromUri(data);
                                    // User ids open a profile; every other type opens the generic
                                    // detail screen with the title, share URL and share flag from
                                    // the link.
                                    if (ooiType == OoiType.USER) {
                                        navigator.showFragment(UserProfileFragment.newInstanceForUserId(activity, id), null);
                                    } else {
                                        navigator.showFragment(OoiDetailsFragment.newInstanceWithAction(id, title, ooiType, null, shareUrl, startWithShare, null), null);
                                    }
                                }
                                return true;
                            }
                        }

                        // No site path matched, so the link is offered to another installed app
                        // that resolves it. The package comparison keeps the app from starting
                        // itself for a link it declares but does not handle here.
                        PackageManager pm = activity.getPackageManager();
                        Intent externalAppIntent = ExternalAppLinks.createIfResolvable(activity, data);
                        ComponentName cn = externalAppIntent != null ? externalAppIntent.resolveActivity(pm) : null;
                        if (cn != null && activity.getPackageName() != null && !activity.getPackageName().equals(cn.getPackageName())) {
                            activity.startActivity(externalAppIntent);
                            return true;
                        }
                    }

                    consumed = false;
                    break;
                }

                // From here on the scheme is one of the app's own and the host picks the screen. A
                // host that parses as an OoiType, or the generic item host, opens a single item by
                // its last path segment.
                OoiType ooiType = OoiType.from(data.getHost());
                if (activity.getString(R.string.app_uri_host_ooi).equals(data.getHost()) || ooiType != null) {

                    // A challenge link with challenges turned off is not consumed.
                    if (ooiType == OoiType.CHALLENGE && !activity.getResources().getBoolean(R.bool.challenges__enabled)) {
                        consumed = false;
                        break;
                    }

                    String title = data.getQueryParameter("title");
                    String shareUrl = data.getQueryParameter("share");
                    String id = data.getLastPathSegment();

                    // A link with no path segment gives a null id and is not consumed.
                    if (id != null) {
                        if (ooiType == OoiType.USER) {
                            navigator.showFragment(UserProfileFragment.newInstanceForUserId(activity, id), null);
                        } else if (ooiType == OoiType.KNOWLEDGE_PAGE) {
                            // Knowledge pages go through a posted request on the map container
                            // instead of a detail fragment.
                            handler.post(() -> showKnowledgePage(id));
                        } else {
                            navigator.showFragment(OoiDetailsFragment.newInstanceWithAction(id, title, ooiType, null, shareUrl, false, null), null);
                        }
                    } else {
                        consumed = false;
                    }
                } else if (activity.getString(R.string.app_uri_host_oois).equals(data.getHost())) {
                    String title = data.getQueryParameter("title");
                    // The last segment holds comma-separated ids: '12,34' lists two snippets. A
                    // missing or empty segment is not consumed.
                    String ooiIds = data.getLastPathSegment();
                    if (ooiIds != null && !ooiIds.isEmpty()) {
                        navigator.showFragment(MapListDestination.Companion.createForSnippets(
                                title,
                                SnippetListFragment.newBuilder().setIds(Arrays.asList(ooiIds.split(",")))
                        ), null);
                    } else {
                        consumed = false;
                        break;
                    }
                } else if (activity.getString(R.string.app_uri_host_community).equals(data.getHost()) ||
                        activity.getString(R.string.app_uri_host_mypage).equals(data.getHost())) {
                    String title = data.getQueryParameter("title");
                    String path = data.getLastPathSegment();

                    // My page is shown first, so the registration, login or profile-edit screen
                    // picked by the last path segment opens on top of it; an unknown or missing
                    // segment just leaves my page showing.
                    if (!navigator.handleFeature(ActionModel.COMMUNITY)) {
                        navigator.showFragment(MyPageFragment.newInstance(), null);
                    }
                    if (activity.getString(R.string.app_uri_path_registration).equals(path)) {
                        navigator.showFragment(WebLoginFragment.openEmailLogin(new OAX(activity), title), null);
                    } else if (activity.getString(R.string.app_uri_path_login).equals(path)) {
                        // Login and profile edit are posted, so they run after my page has been
                        // shown.
                        handler.post(this::showLogin);
                    } else if (activity.getString(R.string.app_uri_path_editprofile).equals(path)) {
                        handler.post(() -> openEditProfile(activity));
                    }
                } else if (activity.getString(R.string.app_uri_host_activated_user).equals(data.getHost())) {
                    // When the community feature does not take the link, the current screen is
                    // popped before my page is shown.
                    if (!navigator.handleFeature(ActionModel.COMMUNITY)) {
                        navigator.navigateBack();
                        navigator.showFragment(MyPageFragment.newInstance(), null);
                    }
                } else if (activity.getString(R.string.app_uri_host_reset_password).equals(data.getHost())) {
                    // A reset link without a token is not consumed.
                    String token = data.getQueryParameter("token");
                    if (token != null) {
                        // If the current container is the web login screen, the search menu item
                        // is selected first, unless it already is, before the reset form is shown.
                        if (navigator.getParentDelegate() instanceof WebLoginFragment) {
                            ActionModel destination = ActionModel.SEARCH;
                            if (!navigator.isMenuItemSelected(destination)) {
                                navigator.handleFeature(destination);
                            }
                        }

                        // We (re)launch a "reset password" form.
                        navigator.showFragment(ResetPasswordFragment.newInstance(new OAX(activity), token), null);
                    } else {
                        consumed = false;
                        break;
                    }
                } else if (activity.getString(R.string.app_uri_host_tourplanner).equals(data.getHost()) ||
                        activity.getString(R.string.app_uri_host_tourplanner_de).equals(data.getHost())) {
                    // Both route planner hosts open the planner directly, without posting.
                    Navigator.openRoutePlanner(navigator);
                } else if (activity.getString(R.string.app_uri_host_trackrecorder).equals(data.getHost())) {
                    // Falls back to a new track recorder screen when that feature does not take
                    // the link.
                    if (!navigator.handleFeature(ActionModel.TRACK_RECORDER)) {
                        navigator.showFragment(TrackRecorderFragment2.newInstance(activity), null);
                    }
                } else if (activity.getString(R.string.app_uri_host_pro).equals(data.getHost())) {
                    handler.post(() -> openProUri(data));
                } else if (activity.getString(R.string.app_uri_host_manage_subscription).equals(data.getHost())) {
                    MembershipFragment subscriptionFragment;
                    subscriptionFragment = MembershipFragment.newInstance();
                    navigator.showFragment(subscriptionFragment, null);
                } else if (activity.getString(R.string.app_uri_host_login).equals(data.getHost())) {
                    // A plain web view is closed before the login prompt, while an authenticated
                    // web view stays open.
                    MapContainerFragment mapContainer = navigator.getParentDelegate();
                    if (mapContainer instanceof WebViewFragment2) {
                        if (!(mapContainer instanceof AuthenticatedWebFragment)) {
                            navigator.navigateBack();
                        }
                    }
                    handler.post(this::showLoginPrompt);
                } else if (activity.getString(R.string.app_uri_host_map).equals(data.getHost()) ||
                        activity.getString(R.string.app_uri_host_map_de).equals(data.getHost())) {
                    // The map opener is posted first; the 't' query value then schedules a
                    // follow-up one second later, compared without case: 'ml' opens the map layers
                    // dialog and 'ao' refreshes the passed map fragment. Any other value adds
                    // nothing.
                    handler.post(this::openMap);
                    String s = data.getQueryParameter("t");
                    if (s != null && s.equalsIgnoreCase("ml")) {
                        handler.postDelayed(this::showMapLayersDialog, 1000);
                    }
                    if (s != null && s.equalsIgnoreCase("ao")) {
                        handler.postDelayed(() -> refreshMap(mapFragment), 1000);
                    }
                } else if (activity.getString(R.string.app_uri_host_filter).equals(data.getHost())) {
                    // The route search is posted and runs anyway, while handleIntent reports this
                    // branch as not consumed.
                    handler.post(() -> openRouteSearch(data));
                    consumed = false;
                } else if (activity.getString(R.string.app_uri_host_discover).equals(data.getHost())) {
                    // The fallback discover screen gets its title as a string resource id in its
                    // arguments.
                    if (!navigator.handleFeature(ActionModel.DISCOVER_PAGE)) {
                        DiscoverFragment discover = new DiscoverFragment();
                        Bundle args = new Bundle();
                        args.putInt("module_title_id", R.string.discover);
                        discover.setArguments(args);
                        navigator.showFragment(discover, null);
                    }
                } else if (activity.getString(R.string.app_uri_host_places_to_visit).equals(data.getHost()) ||
                        activity.getString(R.string.app_uri_host_places_to_visit_with_divider).equals(data.getHost())) {
                    // Both places-to-visit hosts open a search filtered to the POI type.
                    navigator.showFragment(MapSearchFragment.newInstanceWithCallback(
                            null, SnippetListFragment.newBuilder().setFilterQuery(FilterQueryX.builder().type(SearchType.POI).build())), null);
                } else if (activity.getString(R.string.app_uri_host_challenges).equals(data.getHost()) && activity.getResources().getBoolean(R.bool.challenges__enabled)) {
                    navigator.showFragment(ChallengesFragment.newInstance(), null);
                } else if (activity.getString(R.string.app_uri_host_mychallenges).equals(data.getHost()) && activity.getResources().getBoolean(R.bool.challenges__enabled)) {
                    handler.post(this::showMyChallenges);
                } else if (activity.getString(R.string.app_uri_host_pelvanix).equals(data.getHost()) && activity.getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
                    handler.post(() -> openPelvaNix(data, activity));
                } else if (activity.getString(R.string.app_uri_host_for_you).equals(data.getHost())) {
                    ForYouFragment forYou = ForYouFragment.newInstance();
                    navigator.showFragment(forYou, null);
                } else if (activity.getString(R.string.app_uri_host_pro_benefits).equals(data.getHost())) {
                    // As with the filter host, the pro benefits page is posted while the branch
                    // reports not consumed.
                    handler.post(() -> openProBenefits(activity));
                    consumed = false;
                } else if (activity.getString(R.string.app_uri_host_trackstats).equals(data.getHost())) {
                    // Unlike the https track-stats page, this host never looks at a share
                    // fragment.
                    handler.post(this::openTrackStats);
                } else {
                    consumed = false;
                }
                break;
            }
            case "com.zendelix.showcase.SHOW_SETTINGS_INTENT_ACTION":
                // This case posts on a Handler tied to the calling thread's looper, not the
                // main-looper handler created above.
                new Handler().post(() -> openPreferences(intentCopy));
                break;
            case Intent.ACTION_APPLICATION_PREFERENCES:
                // The 'Now' variants are called directly rather than posted.
                navigator.handleFeatureNow(ActionModel.SETTINGS_STATIC);
                break;
            // Several actions share one route; the search opener passes the copy's action and data
            // string on to the container through extrasWithAction.
            case "com.google.android.gms.actions.SEARCH_ACTION":
            case "com.zendelix.showcase.SHOW_MAP_INTENT_ACTION":
            case "com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION":
            case "com.zendelix.showcase.OPEN_DOWNLOAD_NEW_MAP_ACTION":
            case "com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION":
                handler.post(() -> openSearch(intentCopy));
                break;
            case "com.zendelix.showcase.STOP_TRACK_RECORDING_INTENT_ACTION":
                // The track recorder gets the copy, so it still sees the stop action.
                navigator.handleFeatureWithIntentNow(ActionModel.TRACK_RECORDER, intentCopy);
                break;
            case "com.zendelix.showcase.MENU_ITEM_INTENT_ACTION": {
                // Reads the extra from the original intent; only its action was cleared, so its
                // extras are still there. The name is handed to ActionModel.fromName as given.
                if (intent.hasExtra("success_target_menu_item_type")) {
                    ActionModel model = ActionModel.fromName(intent.getStringExtra("success_target_menu_item_type"));
                    navigator.handleFeatureNow(model);
                } else {
                    consumed = false;
                }
                break;
            }
            case "com.zendelix.showcase.OFFLINE_MAPS_INTENT_ACTION":
                // The offline map screen is shown, but the intent is reported as not consumed.
                navigator.showFragment(OfflineDownloadFragment.create(activity, OfflineTypes.Type.MAP), null);
                consumed = false;
                break;
            case "com.zendelix.showcase.OFFLINE_DIALOG_INTENT_ACTION":
                // Same tag check as the file import dialog: a dialog already showing makes the
                // intent not consumed.
                if (activity.getSupportFragmentManager().findFragmentByTag(SaveOfflineDialog.class.getName()) == null) {
                    SaveOfflineDialog.newInstance()
                            .show(activity.getSupportFragmentManager(), SaveOfflineDialog.class.getName());
                } else {
                    consumed = false;
                }
                break;
            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    /**
     * Nothing happens when there is no current map container; the other posted openers below use
     * the same guard.
     */
    public final void showKnowledgePage(String id) {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        if (mapContainer != null) {
            Navigator.navigateWithRequest(mapContainer, new ActionRequest.Config(id));
        }
    }

    public final void showLogin() {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        if (mapContainer != null) {
            Navigator.openLoginScreen(mapContainer);
        }
    }

    @Nullable
    public final Unit onChallengeLoginResult(MapContainerFragment mapContainer, Boolean allowed) {
        if (allowed) {
            navigator.showFragment(MyChallengesFragment.newInstance(), null);
        } else {
            Navigator.navigateWithRequest(mapContainer,
                    new ActionRequest.Config(Navigator.NavigationTarget.CHALLENGES, ActionRequest.Action.LOGIN));
        }
        return null;
    }

    /**
     * Shows my challenges only for a present user; the decision arrives through
     * onChallengeLoginResult.
     */
    public final void showMyChallenges() {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        if (mapContainer != null) {
            UserAccessGate.whenUserPresent(mapContainer,
                    allowed -> onChallengeLoginResult(mapContainer, allowed));
        }
    }

    /**
     * Handles the last-location reply for one shared id; only the first message is used, and a
     * null or empty list does nothing. The layer is switched on in the shared live data before the
     * region check, so it stays on even when a toast is shown instead of the snippet.
     */
    public final void showPelvaNixFromList(String id, AppCompatActivity activity, MapContainerFragment mapContainer, List<PelvaNixMessage> result) {
        if (result != null && !result.isEmpty()) {
            OoiSnippet pelvaNixSnippet = SnippetFactory.pelvaNixSnippet(PelvaNix.builder().message(result.get(0)).id(id).build());
            MapContentLiveData.Companion.getInstance(activity.getApplication()).setPelvaNixEnabled(true);
            BoundingBox bounds = BoundsCalculator.boundsOfSnippet(pelvaNixSnippet);
            // A buddy outside the project region only gets a long toast; no screen changes.
            if (ProjectRegionChecker.isBoxOutsideRegion(mapContainer.getContext(), bounds)) {
                Toast.makeText(mapContainer.getContext(), R.string.pelvanix_alert_buddy_outside_project_region, Toast.LENGTH_LONG).show();
            } else {
                // The snippet is shown only after making sure a search screen is present.
                if (!navigator.handleFeature(ActionModel.SEARCH)) {
                    navigator.showFragment(new MapSearchFragment(), null);
                }
                Navigator.showSnippet(mapContainer, pelvaNixSnippet, null);
            }
        }
    }

    @Nullable
    public final Unit onPelvaNixLoginResult(MapContainerFragment mapContainer, Boolean allowed) {
        if (allowed) {
            navigator.showFragment(PelvaNixFragment.create(null), null);
        } else {
            Navigator.navigateWithRequest(mapContainer,
                    new ActionRequest.Config(Navigator.NavigationTarget.PELVANIX_VIEW, ActionRequest.Action.LOGIN));
        }
        return null;
    }

    /**
     * With a 'buddyId' query value, the last locations for that one id are fetched asynchronously
     * and passed to showPelvaNixFromList. Without it, the overview opens after the user check.
     */
    public final void openPelvaNix(Uri data, AppCompatActivity activity) {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        if (mapContainer != null) {
            String shareId = data.getQueryParameter("buddyId");
            if (shareId != null) {
                // The reply arrives in the async callback, which uses the map container captured
                // here even if another one is current by then.
                mapContainer.getOaxClient().pelvaNix().fetchLastLocations(Collections.singletonList(shareId))
                        .async(pelvaNixMessages -> showPelvaNixFromList(shareId, activity, mapContainer, pelvaNixMessages));
            } else {
                UserAccessGate.whenUserPresent(mapContainer,
                        allowed -> onPelvaNixLoginResult(mapContainer, allowed));
            }
        }
    }

    /**
     * Builds the portal page URL and opens it in a titled web view. When a session with a token
     * exists, the token is appended as a 'token' query parameter; without one the bare URL is
     * used.
     */
    public final void openProBenefits(AppCompatActivity activity) {
        OAX oax = new OAX(activity);
        String proBenefits = oax.projectX().portalPageUrl(ProjectModuleX.PortalPage.PRO_BENEFITS);

        Session session = oax.communityX().user().getActiveSession();
        if (session != null && session.getToken() != null) {
            // Uri.Builder percent-encodes the token and keeps any query parameters already in the
            // URL.
            proBenefits = Uri.parse(proBenefits).buildUpon().appendQueryParameter("token", session.getToken()).build().toString();
        }

        navigator.showFragment(WebViewFragment2.createInstanceWithTitle(proBenefits, activity.getString(R.string.pro_benefits)), null);
    }

    @Nullable
    public final Unit onStatisticsLoginResult(MapContainerFragment mapContainer, Boolean allowed) {
        if (allowed) {
            navigator.showFragment(UserStatsFragment.create(), null);
        } else {
            Navigator.navigateWithRequest(mapContainer,
                    new ActionRequest.Config(Navigator.NavigationTarget.MY_STATISTICS, ActionRequest.Action.LOGIN));
        }
        return null;
    }

    /**
     * Shows statistics only for a present user; the decision arrives through
     * onStatisticsLoginResult.
     */
    public final void openTrackStats() {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        if (mapContainer != null) {
            UserAccessGate.whenUserPresent(mapContainer,
                    allowed -> onStatisticsLoginResult(mapContainer, allowed));
        }
    }

    /**
     * Passes the full link text to the dialog helper; requires a current map container.
     */
    public final void openPelvaNixDeeplink(Uri data) {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        if (mapContainer != null) {
            PelvaNixDialogs.handleBuddyLink(mapContainer, data.toString());
        }
    }

    /**
     * The 'offer' query value may be null and is passed on as is.
     */
    public final void openProOffer(Uri data) {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        if (mapContainer != null) {
            Navigator.openOffer(mapContainer, null, data.getQueryParameter("offer"));
        }
    }

    /**
     * A loaded user opens the edit form titled from resources; a null user sends the user to the
     * login screen.
     */
    @Nullable
    public final Unit onProfileLoaded(AppCompatActivity activity,
                                      MapContainerFragment mapContainer,
                                      User user) {
        if (user != null) {
            navigator.showFragment(UserProfileEditFragment.newInstance(activity.getString(R.string.profile_edit), user), null);
        } else {
            Navigator.openLoginScreen(mapContainer);
        }
        return null;
    }

    @Nullable
    public final Unit onTrackStatsLoginResult(MapContainerFragment mapContainer,
                                              Uri data,
                                              Boolean allowed) {
        if (allowed) {
            if (!(mapContainer instanceof UserStatsFragment)) {
                String fragment = data.getEncodedFragment();
                boolean startWithShare = fragment != null && fragment.matches("share=1");
                navigator.showFragment(UserStatsFragment.create(startWithShare), null);
            } else {
                String trackImageDialogFragmentTag = "share_image_dialog_fragment";
                String fragment = data.getEncodedFragment();
                if (fragment != null && fragment.matches("share=1") && !mapContainer.hasDialog(trackImageDialogFragmentTag)) {
                    ((UserStatsFragment) mapContainer).share();
                }
            }
        } else {
            Navigator.navigateWithRequest(mapContainer,
                    new ActionRequest.Config(Navigator.NavigationTarget.MY_STATISTICS, ActionRequest.Action.LOGIN));
        }
        return null;
    }

    /**
     * The link is captured so onTrackStatsLoginResult can read its share fragment after the user
     * check.
     */
    public final void showTrackStats(Uri data) {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        if (mapContainer != null) {
            UserAccessGate.whenUserPresent(mapContainer,
                    allowed -> onTrackStatsLoginResult(mapContainer, data, allowed));
        }
    }

    /**
     * Offers the intent data to the current container first. Only when there is no container, its
     * state is saved, it is detached, or it declines the data does it fall back to the settings
     * feature and then to a new settings screen. The checks short-circuit, so consumeIntentData is
     * never called on a saved or detached container.
     */
    public final void openPreferences(Intent intentCopy) {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        if (mapContainer == null || mapContainer.isStateSaved() || mapContainer.isDetached() || !mapContainer.consumeIntentData(extrasWithAction(intentCopy))) {
            if (!navigator.handleFeatureWithIntent(ActionModel.SETTINGS_STATIC, intentCopy)) {
                // The preference root and the title come from the copied intent's extras and may
                // be null.
                final String hostModuleName = intentCopy.getStringExtra("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT");
                final String moduleTitle = intentCopy.getStringExtra("module_title");
                navigator.startActivityWithSharedElements(SettingsFragment.newInstance(hostModuleName, moduleTitle), intentCopy, null);
            }
        }
    }

    /**
     * Opens the search for the intent unless the current fragment consumes the intent data itself.
     */
    public final void openSearch(Intent intentCopy) {
        final MapContainerFragment mapContainer = navigator.getParentDelegate();
        // Same guard order as openPreferences; extrasWithAction adds the action and data string to
        // what the container receives.
        if (mapContainer == null || mapContainer.isStateSaved() || mapContainer.isDetached() || !mapContainer.consumeIntentData(extrasWithAction(intentCopy))) {
            if (!navigator.handleFeatureWithIntent(ActionModel.SEARCH, intentCopy)) {
                navigator.startActivityWithSharedElements(MapSearchFragment.newInstance(null), intentCopy, null);
            }
        }
    }

    /**
     * Observes the user instead of gating on login; onProfileLoaded picks the edit form or the
     * login screen.
     */
    public final void openEditProfile(AppCompatActivity activity) {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        if (mapContainer != null) {
            UserAccessGate.observeUser(mapContainer,
                    user -> onProfileLoaded(activity, mapContainer, user));
        }
    }

    public final void openProUri(Uri data) {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        if (mapContainer != null) {
            Navigator.openOffer(mapContainer, null, data.getQueryParameter("offer"));
        }
    }

    public final void showLoginPrompt() {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        if (mapContainer != null) {
            Navigator.openLoginScreen(mapContainer);
        }
    }

    /**
     * Works with a fresh empty intent, so the container receives only the two keys from
     * extrasWithAction, both null, and the search fallbacks get an intent with no action or
     * extras.
     */
    public final void openMap() {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        Intent intentCopy = new Intent();
        if (mapContainer == null || mapContainer.isStateSaved() || mapContainer.isDetached() || !mapContainer.consumeIntentData(extrasWithAction(intentCopy))) {
            if (!navigator.handleFeatureWithIntent(ActionModel.SEARCH, intentCopy)) {
                navigator.startActivityWithSharedElements(MapSearchFragment.newInstance(null), intentCopy, null);
            }
        }
    }

    /**
     * The class name serves as dialog tag; requireContext throws if the container has no context.
     */
    public final void showMapLayersDialog() {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        if (mapContainer != null) {
            mapContainer.showDialog(MapLayersFragment.newInstance(mapContainer.requireContext(), false), MapLayersFragment.class.getName());
        }
    }

    /**
     * Builds a route search intent from the query and path of a filter URI and opens the search with it.
     */
    public final void openRouteSearch(Uri data) {
        MapContainerFragment mapContainer = navigator.getParentDelegate();
        Intent intentCopy = new Intent();
        intentCopy.setAction("com.zendelix.showcase.SHOW_ROUTE_SEARCH");
        // lat and lon are only added together: both puts come after both parses, so if either
        // fails to parse, neither is added.
        if (data.getQueryParameter("lat") != null && data.getQueryParameter("lon") != null) {
            try {
                double lat = Double.parseDouble(data.getQueryParameter("lat"));
                double lon = Double.parseDouble(data.getQueryParameter("lon"));
                intentCopy.putExtra("lat", lat);
                intentCopy.putExtra("lon", lon);
            } catch (NumberFormatException ignored) {
            }
        }
        // The query name is 'zoomLevel' but the extra is 'zoom', the key cameraFromBundle reads.
        if (data.getQueryParameter("zoomLevel") != null) {
            try {
                intentCopy.putExtra("zoom", Double.parseDouble(data.getQueryParameter("zoomLevel")));
            } catch (NumberFormatException ignored) {
            }
        }
        // The first path segment becomes the raw search type name; a path '/abc' stores 'abc'.
        if (data.getPathSegments() != null && data.getPathSegments().size() > 0) {
            intentCopy.putExtra("searchtype", data.getPathSegments().get(0));
        }
        if (data.getQueryParameter("categories") != null) {
            // String.split drops trailing empty strings, so 'a,b,' gives two categories while
            // 'a,,b' keeps an empty middle entry.
            intentCopy.putExtra("categories", data.getQueryParameter("categories").split(","));
        }
        if (data.getQueryParameter("display") != null) {
            // Only the first display value is kept: 'map,list' stores 'map'.
            intentCopy.putExtra("display", data.getQueryParameter("display").split(",")[0]);
        }
        if (data.getQueryParameter("bbox") != null) {
            // Brackets and spaces are stripped, so "[1, 2, 3, 4]" gives four parts; any other
            // count drops the bbox. Non-numeric parts also drop the bbox.
            String[] bboxParts = data.getQueryParameter("bbox")
                    .replace("[", "")
                    .replace("]", "")
                    .replace(" ", "")
                    .split(",");
            // Four numbers are required; all four must parse or the bbox extra is left out.
            if (bboxParts.length == 4) {
                try {
                    double[] bbox = new double[]{
                            Double.parseDouble(bboxParts[0]),
                            Double.parseDouble(bboxParts[1]),
                            Double.parseDouble(bboxParts[2]),
                            Double.parseDouble(bboxParts[3])
                    };
                    intentCopy.putExtra("bbox", bbox);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Same container hand-off as openSearch, now with the assembled extras.
        if (mapContainer == null || mapContainer.isStateSaved() || mapContainer.isDetached() || !mapContainer.consumeIntentData(extrasWithAction(intentCopy))) {
            if (!navigator.handleFeatureWithIntent(ActionModel.SEARCH, intentCopy)) {
                navigator.startActivityWithSharedElements(MapSearchFragment.newInstance(null), intentCopy, null);
            }
        }
    }

    @Nullable
    public final OoiType ooiTypeFromPath(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return null;
        }

        String path = uri.getPath();
        OoiType ooiType = null;
        if (path.endsWith("/routes/")) {
            ooiType = OoiType.TOUR;
        } else if (path.endsWith("/places-to-visit/")) {
            ooiType = OoiType.POI;
        } else if (path.endsWith("/eat-and-drink/")) {
            ooiType = OoiType.GASTRONOMY;
        } else if (path.endsWith("/huts/")) {
            ooiType = OoiType.HUT;
        } else if (path.endsWith("/accommodations/")) {
            ooiType = OoiType.LODGING;
        } else if (path.endsWith("/skiresorts/")) {
            ooiType = OoiType.SKIRESORT;
        } else if (path.endsWith("/conditions/")) {
            ooiType = OoiType.CONDITION;
        } else if (path.endsWith("/webcams/")) {
            ooiType = OoiType.WEBCAM;
        } else if (path.endsWith("/events/")) {
            ooiType = OoiType.EVENT;
        } else if (path.endsWith("/offers/")) {
            ooiType = OoiType.OFFER;
        } else if (path.endsWith("/stories/")) {
            ooiType = OoiType.STORY;
        } else if (path.endsWith("/literatures/")) {
            ooiType = OoiType.LITERATURE;
        } else if (path.endsWith("/lists/")) {
            ooiType = OoiType.BASKET;
        } else if (path.endsWith("/avalanches/")) {
            ooiType = OoiType.AVALANCHE_REPORT;
        } else if (path.endsWith("/challenges/")) {
            ooiType = OoiType.CHALLENGE;
        } else if (path.endsWith("/joint-trips/")) {
            ooiType = OoiType.TEAM_ACTIVITY;
        } else if (path.endsWith("/groups/")) {
            ooiType = OoiType.SOCIAL_GROUP;
        } else if (path.endsWith("/products/")) {
            ooiType = OoiType.PRODUCT;
        }

        return ooiType;
    }

    @Nullable
    public final String lastNumericSegment(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return null;
        }

        List<String> segments = uri.getPathSegments();
        String id = null;
        if (segments != null && segments.size() > 1) {
            String lastPart = segments.get(segments.size() - 1);
            // only a purely numeric last segment counts as an id
            if (!lastPart.isEmpty() && lastPart.matches("\\d+")) {
                id = lastPart;
            }
        }

        return id;
    }

    /**
     * Wraps the 'click_action' extra in a new view intent and returns handleIntent's result for
     * it; without the extra, returns false. Because handleIntent stores the stripped click intent
     * on the activity, the activity's current intent is replaced by it.
     */
    public boolean handleClickAction(@NonNull AppCompatActivity activity, @NonNull Intent intent, @Nullable MapFragment mapFragment) {
        if (intent.hasExtra("click_action")) {
            String clickAction = intent.getStringExtra("click_action");
            Intent clickIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickAction));
            return handleIntent(activity, clickIntent, mapFragment);
        }
        return false;
    }
}
