/*
 * Defines the actions a detail screen can offer for a loaded content item, and each constant works
 * both as a check and as a command. isAvailable decides whether an action applies, from the item's
 * type, workflow, ownership and premium meta, the cached user profile and resource feature flags.
 * fromMenuItemId maps overflow menu ids to constants, and showMoreMenu combines it with
 * isAvailable to collect the visible entries. executeWithTag sends the chosen constant to
 * submodule fragments, to dialogs tagged with the constant's name, to intents, or to asynchronous
 * repository requests. The static helpers build result listeners that keep only the application
 * context and a weak reference to the fragment, then request a repository sync for the affected
 * data type.
 */
package app.action2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.gozo.R;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.JavaResult;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.community.query.content.AuthorsContentQuery;
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery;
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery;
import com.zendelix.sdk.api.community.query.content.HutsContentQuery;
import com.zendelix.sdk.api.community.query.content.LodgingsContentQuery;
import com.zendelix.sdk.api.community.query.content.PoisContentQuery;
import com.zendelix.sdk.api.community.query.content.ToursContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.nearby.NearbyQuery;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.StarredBasketsRepository;
import com.zendelix.sdk.api.sync.ToursRepository;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.HutInfo;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityHelper;
import com.zendelix.sdk.utils.extensions.StringExtensionsKt;
import com.zendelix.showcase.Analytics2;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.GenericItemsModule;
import com.zendelix.showcase.framework.MapContainerFragment;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.offline.OfflineUtils;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;
import com.zendelix.showcase.trackrecorder.TrackTemplates;

import app.access.UserAccessGate;
import app.avalanche.ContactFragment;
import app.avalanche.DescriptionFragment;
import app.avalanche.DirectionsFragment;
import app.avalanche.EventDatesFragment;
import app.avalanche.GettingThereFragment;
import app.avalanche.OoiConditionsFragment;
import app.avalanche.OoiDetailFragment2;
import app.avalanche.OpenTimesFragment;
import app.avalanche.RecommendationsFragment;
import app.avalanche.RisksFragment;
import app.avalanche.SignpostFragment;
import app.avalanche.SkiPassesFragment;
import app.avalanche.SkiResortFragment;
import app.avalanche.StatisticsFragment;
import app.avalanche.WeatherFragment;
import app.challenge.ChallengeTracker;
import app.challenge.ui.ChallengeLeaderboardFragment;
import app.challenge.ui.ChallengeTracksFragment;
import dialog.AlertDialogFragment;
import app.display.ConnectivityUtils;
import app.display.DimensionUtils;
import app.display.HtmlUtils;
import app.display.StringUtils;
import app.duration.ResourceTextBuilder;
import fragments.CopyRouteFragment;
import app.fragments.EditConditionModuleFragment;
import app.fragments.EditTaskFragment;
import app.fragments.FlightVideoFragment;
import app.fragments.MapFragment2;
import app.fragments.MapListDestination;
import app.fragments.OoiDetailsFragment;
import app.fragments.OoiListFragment;
import app.fragments.OoiRulesFragment;
import app.fragments.OoiWebFragment;
import app.fragments.OriginType;
import app.fragments.ReachabilityFragment2;
import app.fragments.ReviewEditorNavigator;
import app.fragments.ReviewListNavigator;
import app.fragments.SocialFollowingFragment;
import app.fragments.SocialGroupMembersFragment;
import app.fragments.TeamActivityEditFragment;
import app.fragments.TrackRecorderFragment2;
import app.fragments.UserProfileFragment;
import app.fragments.WebViewFragment2;
import app.gallery.ImageViewerFragment;
import app.gallery2.SnippetListFragment;
import app.list.DescriptionBottomSheetFragment;
import app.live.OfflineMapsLiveData;
import app.live.UserProfileLoader;
import app.location.LocationUtils;
import app.map.BoundsCalculator;
import app.menu.MenuBuilder;
import menu.NavigationTab;
import app.menu.Navigator;
import app.navigation.NavigationSupport;
import app.models.ContentCategories;
import app.settings.DialogSettings;
import app.shell.AppConfig;
import shell.DocumentFragment;
import app.shell.GpxExportTask;
import app.shell.ShareTokenCache;
import app.support.PurchaseSettings;
import app.teamactivity.TeamActivityParticipantsFragment;
import app.ui.fragments.Logger2;
import app.ui.fragments.MenuHelper;
import paywall.PaywallDialogFragment;
import app.extensions.LocationExtensionsKt2;
import app.extensions.OoiExtensionsKt;
import app.extensions.SocialGroupUtils;
import app.extensions.TeamActivityUtilsKt;
import app.viewmodel.AsyncDataViewModel;
import app.viewmodel.ConnectedAccountsViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

import kotlin.Pair;
import kotlin.Unit;

/**
 * Each constant is both a check, through isAvailable, and a command, through executeWithTag. A
 * constant with no case in isAvailable is reported as available, and one with no case in
 * executeWithTag only logs a warning. A new constant therefore needs entries in both switches, and
 * one in fromMenuItemId if it should appear in the overflow menu.
 */
public enum OoiAction {
    BOOKMARK,
    CALL_CELL_PHONE,
    CALL_PHONE,
    CLAIM_FACILITY_RESPONSIBILITY,
    CLAIM_TASK_RESPONSIBILITY,
    STAR_LIST,
    FOLLOW,
    UNFOLLOW,
    REQUEST_CONVERT_PLAN_TO_ROUTE,
    CONVERT_PLAN_TO_ROUTE,
    REQUEST_CONVERT_TRACK_TO_ROUTE,
    CONVERT_TRACK_TO_ROUTE,
    CONVERTED_TRACK_TO_ROUTE,
    DOWNLOAD,
    DOWNLOAD_WITHOUT_IMAGES,
    EMAIL,
    EXPORT_GPX,
    COPY_ROUTE,
    FLIGHT_3D,
    DELETE,
    PUBLISH_TRACK,
    FLIGHT_VIDEO_CREATION,
    LEAVE_SOCIAL_GROUP,
    JOIN_SOCIAL_GROUP,
    ACCEPT_SOCIAL_GROUP_INVITATION,
    REJECT_SOCIAL_GROUP_INVITATION,
    REQUEST_SOCIAL_GROUP_JOIN,
    LEAVE_TEAM_ACTIVITY,
    JOIN_TEAM_ACTIVITY,
    ACCEPT_TEAM_ACTIVITY_INVITATION,
    REJECT_TEAM_ACTIVITY_INVITATION,
    REQUEST_TEAM_ACTIVITY_JOIN,
    REQUEST_CANCEL_TEAM_ACTIVITY,
    CANCEL_TEAM_ACTIVITY,
    NEW_REVIEW,
    NEW_QUESTION,
    NEW_CONDITION,
    NEW_INSPECTION,
    NEW_TASK,
    OPEN_ACCESS_TOURS,
    OPEN_ACCESSIBILITY_REPORT,
    OPEN_ALL_DATES,
    OPEN_AUTHOR,
    OPEN_AUTHORS,
    OPEN_BOOKING,
    OPEN_REVIEWS,
    OPEN_QUESTIONS,
    OPEN_CLASSIFIED_POI_DESCRIPTION,
    OPEN_CONDITIONS,
    OPEN_ORGANIZATION_CONDITIONS,
    OPEN_CONTACT,
    OPEN_SKI_RESORT_CURRENT_INFORMATION,
    OPEN_CURRENT_RISKS,
    OPEN_CURRENT_WEATHER,
    OPEN_DESCRIPTION,
    OPEN_DETAILS,
    OPEN_FACILITY_DOCUMENTS,
    OPEN_GALLERY,
    OPEN_GETTING_THERE_MODULE,
    OPEN_GETTING_THERE_DIALOG,
    OPEN_HOMEPAGE,
    OPEN_HUTS,
    OPEN_INQUIRE,
    OPEN_POI_RECOMMENDATIONS,
    OPEN_ORGANIZATION_LISTS,
    OPEN_OPENING_HOURS,
    OPEN_LITERATURE,
    OPEN_LODGINGS,
    OPEN_MAP,
    OPEN_OOIS,
    OPEN_POIS,
    OPEN_CURRENT_INFORMATION,
    OPEN_REACHABILITY,
    OPEN_REST_STOPS,
    OPEN_RISK_DESCRIPTION,
    OPEN_ROADBOOK,
    OPEN_SHOP_URL,
    OPEN_SIGNPOST_DETAILS,
    OPEN_SKI_LODGINGS,
    OPEN_SKI_RESORT_REST_STOPS,
    OPEN_SKIPASSES,
    OPEN_SOCIAL_PROFILE_FACEBOOK,
    OPEN_SOCIAL_PROFILE_INSTAGRAM,
    OPEN_SOCIAL_PROFILE_LINKED_IN,
    OPEN_SOCIAL_PROFILE_TWITTER,
    OPEN_SOCIAL_PROFILE_XING,
    OPEN_SOCIAL_PROFILE_PINTEREST,
    OPEN_SOCIAL_PROFILE_TIKTOK,
    OPEN_SOCIAL_PROFILE_THREADS,
    OPEN_SOCIAL_PROFILE_YOUTUBE,
    OPEN_SOURCE,
    OPEN_STAGES,
    OPEN_PART_OF_STAGES,
    OPEN_STATISTICS,
    OPEN_TASKS,
    OPEN_TECHNIQUE_DESCRIPTION,
    OPEN_TOUR_PLANNER,
    OPEN_TOUR_RECOMMENDATIONS,
    OPEN_ORGANIZATION_TOURS,
    OPEN_TRANSIT_TOURS,
    OPEN_WEBSITE,
    OPEN_TICKET_URL,
    OPEN_RESPONSIBLES,
    OPEN_SOCIAL_GROUPS_PARTICIPANTS,
    OPEN_FOLLOWERS,
    OPEN_FOLLOWING,
    PLAN_A_ROUTE,
    PRINT_OR_SEND_PDF,
    REMOVE_DOWNLOAD,
    REQUEST_DOWNLOAD,
    SEND_QR_CODE,
    SET_PUBLIC,
    SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE,
    SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER,
    SHOW_MORE_MENU,
    START_NAVIGATION,
    RESUME_RECORDING,
    TOGGLE_ON_MY_MAP,
    USE_AS_TEMPLATE,
    CONNECTED_ACCOUNTS_SEND_ROUTE,
    CHALLENGE_SIGNUP,
    REQUEST_CHALLENGE_SIGNUP,
    CHALLENGE_LEAVE,
    REQUEST_CHALLENGE_LEAVE,
    CHALLENGE_POI_CHECK_IN,
    OPEN_RELATED_TRACKS,
    OPEN_CHALLENGES_LEADERBOARD,
    OPEN_ORGANIZATION,
    OPEN_CHALLENGES_REWARDS,
    CREATE_TEAM_ACTIVITY,
    OPEN_TEAM_ACTIVITY_RELATED_OOI,
    ADD_TEAM_ACTIVITY_PARTICIPANTS,
    OPEN_PROTECTED_AREAS,
    OPEN_NEARBY_CONDITIONS,
    OPEN_OOI,
    OPEN_RULES_AND_REGULATIONS,
    MAP_3D_MODE,
    ;

    /**
     * Tag for the DELETE confirmation dialog. The other confirmation dialogs use the constant's
     * name() as their tag, but this one is a fixed string, so code reacting to the dialog must
     * match this constant.
     */
    public static final String TAG_DELETE_DIALOG = "delete_dialog";
    /**
     * Tag handed to GettingThereFragment.showApproachDialog when OPEN_GETTING_THERE_DIALOG runs,
     * identifying that dialog in the fragment manager.
     */
    public static final String TAG_GETTING_THERE_DIALOG = "verbose_action_getting_there_dialog";

    /**
     * Returns false when context is null. ooiDetailed must not be null, because its id is read
     * before the switch. Cases that return decide the answer themselves. Cases that break
     * (OPEN_WEBSITE) fall through to the website check after the switch. Every constant without a
     * case is reported as available.
     */
    public boolean isAvailable(final Context context, final OoiDetailed ooiDetailed) {
        // A null context counts as not available, so a menu built while the fragment is detached
        // hides every action instead of failing on resource or repository lookups.
        if (context == null) {
            return false;
        }

        // Looked up for every action, though only COPY_ROUTE and EXPORT_GPX read it. A non-null
        // token lets content that is neither published nor owned pass those two checks, for
        // example an unpublished tour that has a cached share token.
        final String shareToken = ShareTokenCache.getToken(context, ooiDetailed.getId());
        // Current cached profile, or null when the loader holds no user. Cases that call methods
        // on it test it for null first; UserAccessGate.hasMyMapAccess receives it unchanged.
        final User user = UserProfileLoader.Companion.getInstance((Application) context.getApplicationContext()).getValue();

        switch (this) {
            // Bookmarking first excludes a fixed set of types, then requires the item to be
            // published or owned. Example: another user's draft tour fails the last term, the same
            // tour passes once published, and a published REGION fails on its type.
            case BOOKMARK:
                // Published or own content can be bookmarked.
                return ooiDetailed.getType() != OoiType.ACCESSIBILITY_REPORT
                    && ooiDetailed.getType() != OoiType.AVALANCHE_REPORT
                    && ooiDetailed.getType() != OoiType.BASKET
                    && ooiDetailed.getType() != OoiType.CHALLENGE
                    && ooiDetailed.getType() != OoiType.CUSTOM_PAGE
                    && ooiDetailed.getType() != OoiType.GUIDE
                    && ooiDetailed.getType() != OoiType.IMAGE
                    && ooiDetailed.getType() != OoiType.KNOWLEDGE_PAGE
                    && ooiDetailed.getType() != OoiType.LANDING_PAGE
                    && ooiDetailed.getType() != OoiType.ORGANIZATION
                    && ooiDetailed.getType() != OoiType.REGION
                    && ooiDetailed.getType() != OoiType.USER
                    && ooiDetailed.getType() != OoiType.OTHER
                    && (isPublished(ooiDetailed) || isOwnedContent(context, ooiDetailed));

            // Uses the same helper as the CALL_PHONE branch of executeWithTag, so the action is
            // offered exactly when that branch has a number to dial.
            case CALL_PHONE:
                return OoiExtensionsKt.phoneNumber(ooiDetailed) != null;

            // facility stays null for every other type, so the && chain stops before the cast
            // value is used. The claim is offered only to users flagged as facility responsible
            // who are not yet in the responsible list. claimFacilityResponsibility repeats this
            // test when the action runs, with the user the observer delivers then.
            case CLAIM_FACILITY_RESPONSIBILITY: {
                Facility facility = null;

                if (ooiDetailed.getType() == OoiType.FACILITY) {
                    facility = (Facility) ooiDetailed;
                }

                return facility != null
                    && user != null
                    && user.isFacilityResponsible()
                    && !RepositoryManager.instance(context).utils().isContainedIn(user, facility.getResponsiblePersons());
            }
            // Mirror of the facility claim for tasks, checked against the assignees instead of the
            // responsible persons. claimTaskResponsibility repeats the same four conditions before
            // adding the user.
            case CLAIM_TASK_RESPONSIBILITY: {
                Task task = null;

                if (ooiDetailed.getType() == OoiType.TASK) {
                    task = (Task) ooiDetailed;
                }

                return task != null
                    && user != null
                    && user.isFacilityResponsible()
                    && !RepositoryManager.instance(context).utils().isContainedIn(user, task.getAssignees());
            }
            // Starring is limited to published baskets owned by someone else. The user's own
            // baskets never get this action, because isOwnedContent makes the last term false.
            case STAR_LIST:
                return ooiDetailed.getType() == OoiType.BASKET
                    && isPublished(ooiDetailed)
                    && !isOwnedContent(context, ooiDetailed);
            // FOLLOW and UNFOLLOW test the same isFollowing result with opposite signs. For a
            // logged-in user on an organization exactly one of them is available; without a user
            // neither is.
            case FOLLOW:
                return ooiDetailed.getType() == OoiType.ORGANIZATION
                    && user != null
                    && !RepositoryManager.instance(context).getSocialFollowing().isFollowing(ooiDetailed);
            case UNFOLLOW:
                return ooiDetailed.getType() == OoiType.ORGANIZATION
                    && user != null
                    && RepositoryManager.instance(context).getSocialFollowing().isFollowing(ooiDetailed);
            // These challenge actions depend only on the item type; sign-up state and location are
            // not consulted here. CHALLENGE_POI_CHECK_IN in executeWithTag does nothing when no
            // last known location exists.
            case CHALLENGE_SIGNUP:
            case CHALLENGE_LEAVE:
            case REQUEST_CHALLENGE_LEAVE:
            case OPEN_RELATED_TRACKS:
            case OPEN_CHALLENGES_LEADERBOARD:
            case OPEN_ORGANIZATION:
            case CHALLENGE_POI_CHECK_IN:
                return ooiDetailed.getType() == OoiType.CHALLENGE;
            // The REQUEST_CHALLENGE_SIGNUP branch of executeWithTag renders getTexts().getTerms()
            // in its dialog with no null checks of its own, so these two guards keep that call
            // valid.
            case REQUEST_CHALLENGE_SIGNUP:
                return ooiDetailed.getType() == OoiType.CHALLENGE
                    && ooiDetailed.getTexts() != null
                    && ooiDetailed.getTexts().getTerms() != null;
            // The cast to Challenge runs only after the type test succeeds, because && stops at
            // its first false operand.
            case OPEN_CHALLENGES_REWARDS:
                return ooiDetailed.getType() == OoiType.CHALLENGE && ((Challenge) ooiDetailed).getPrizeButtonUrl() != null;
            case OPEN_SOCIAL_GROUPS_PARTICIPANTS:
                return ooiDetailed.getType() == OoiType.SOCIAL_GROUP;
            // OPEN_TEAM_ACTIVITY_RELATED_OOI in executeWithTag reads getTargetContent().getId()
            // directly, so a team activity without target content must not get the action.
            case OPEN_TEAM_ACTIVITY_RELATED_OOI:
                return ooiDetailed.getType() == OoiType.TEAM_ACTIVITY && ((TeamActivity) ooiDetailed).getTargetContent() != null;
            case ADD_TEAM_ACTIVITY_PARTICIPANTS:
                return ooiDetailed.getType() == OoiType.TEAM_ACTIVITY;
            case OPEN_HOMEPAGE:
                return OoiExtensionsKt.getHomepage(ooiDetailed) != null;
            case OPEN_FOLLOWERS:
            case OPEN_FOLLOWING:
                return ooiDetailed.getType() == OoiType.ORGANIZATION;
            // Available when the protected area extractor yields at least one id.
            case OPEN_PROTECTED_AREAS:
                return !OoiIdExtractor.getProtectedAreaIds(ooiDetailed).isEmpty();
            case OPEN_NEARBY_CONDITIONS:
                return ooiDetailed.getType() == OoiType.TOUR;
            // Each null check comes before the next call in the chain: region type, protected area
            // info, rule classifications, then non-empty. Example: a region whose info has an
            // empty classification list returns false.
            case OPEN_RULES_AND_REGULATIONS:
                return ooiDetailed.getType() == OoiType.REGION && ((Region) ooiDetailed).getProtectedAreaInfo() != null
                    && ((Region) ooiDetailed).getProtectedAreaInfo().ruleClassifications() != null
                    && !((Region) ooiDetailed).getProtectedAreaInfo().ruleClassifications().isEmpty();
            // The item needs both the TOUR type and the Tour class, premium access, and one way to
            // reach it: published, shared by token, or owned. Example: another author's
            // unpublished tour with a cached share token passes; the same tour without a token
            // fails.
            case COPY_ROUTE:
                return ooiDetailed.getType() == OoiType.TOUR && ooiDetailed instanceof Tour && isPremiumAccess(ooiDetailed)
                    && (isPublished(ooiDetailed) || shareToken != null || isOwnedContent(context, ooiDetailed));
            // Only published tours offer team activity creation. Ownership and login are not
            // tested here; executeWithTag sends logged-out users to login.
            case CREATE_TEAM_ACTIVITY:
                return ooiDetailed.getType() == OoiType.TOUR && isPublished(ooiDetailed);
            // The confirmation request and the conversion share this rule, so the dialog is never
            // offered for an item this check would reject for the conversion. The Tour cast is
            // guarded by the type test before it.
            case REQUEST_CONVERT_PLAN_TO_ROUTE:
            case CONVERT_PLAN_TO_ROUTE:
                return ooiDetailed.getType() == OoiType.TOUR
                    && ((Tour) ooiDetailed).hasLabel(Label.PLAN)
                    && isPremiumAccess(ooiDetailed);
            // Any track can be converted; ownership is not tested here.
            case REQUEST_CONVERT_TRACK_TO_ROUTE:
            case CONVERT_TRACK_TO_ROUTE:
                return ooiDetailed.getType() == OoiType.TRACK;
            // Availability follows only the type and the flight_3d__enabled resource flag;
            // executeWithTag shows a dialog offering a video.
            case CONVERTED_TRACK_TO_ROUTE:
                // Checks if flight3D is enabled.
                return ooiDetailed.getType() == OoiType.TOUR
                    && context.getResources().getBoolean(R.bool.flight_3d__enabled);
            // Unlike BOOKMARK, this also needs a purchase unlock or my-map access for the user.
            // The list of excluded types repeats BOOKMARK's but is kept separately, so a type
            // added to one list is not excluded from the other.
            case TOGGLE_ON_MY_MAP:
                // User should be authorized to add content to map.
                // Content should be published or a owned content.
                return (isPublished(ooiDetailed) || isOwnedContent(context, ooiDetailed))
                    && (PurchaseSettings.isUnlocked(context) || UserAccessGate.hasMyMapAccess(user))
                    // Excluded types.
                    && ooiDetailed.getType() != OoiType.ACCESSIBILITY_REPORT
                    && ooiDetailed.getType() != OoiType.AVALANCHE_REPORT
                    && ooiDetailed.getType() != OoiType.BASKET
                    && ooiDetailed.getType() != OoiType.CHALLENGE
                    && ooiDetailed.getType() != OoiType.CUSTOM_PAGE
                    && ooiDetailed.getType() != OoiType.GUIDE
                    && ooiDetailed.getType() != OoiType.IMAGE
                    && ooiDetailed.getType() != OoiType.KNOWLEDGE_PAGE
                    && ooiDetailed.getType() != OoiType.LANDING_PAGE
                    && ooiDetailed.getType() != OoiType.ORGANIZATION
                    && ooiDetailed.getType() != OoiType.REGION
                    && ooiDetailed.getType() != OoiType.USER
                    && ooiDetailed.getType() != OoiType.OTHER;
            // Members who are not admins may leave; an admin gets false. Like JOIN_SOCIAL_GROUP
            // and the invitation answers, this case returns false when social_groups__enabled is
            // off.
            case LEAVE_SOCIAL_GROUP:
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }

                if (ooiDetailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }

                return SocialGroupUtils.isMember((SocialGroup) ooiDetailed, context) && !SocialGroupUtils.isAdmin((SocialGroup) ooiDetailed, context);
            // Direct joining is limited to non-members of PUBLIC groups; PRIVATE groups go through
            // REQUEST_SOCIAL_GROUP_JOIN instead.
            case JOIN_SOCIAL_GROUP:
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }

                if (ooiDetailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }

                // Only public groups are allowed.
                return !SocialGroupUtils.isMember((SocialGroup) ooiDetailed, context)
                    && ((SocialGroup) ooiDetailed).getGroupState() == GroupState.PUBLIC;
            // Accept and reject share one rule: the user is invited and has not answered yet, so
            // once an answer is recorded neither is offered.
            case ACCEPT_SOCIAL_GROUP_INVITATION:
            case REJECT_SOCIAL_GROUP_INVITATION:
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }

                if (ooiDetailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }

                return SocialGroupUtils.isInvited((SocialGroup) ooiDetailed, context)
                    && !SocialGroupUtils.hasAnsweredInvitation((SocialGroup) ooiDetailed, context);
            // Membership requests apply to PRIVATE groups that the user neither belongs to nor has
            // already asked to join.
            case REQUEST_SOCIAL_GROUP_JOIN:
                if (ooiDetailed.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }

                return !SocialGroupUtils.isMember((SocialGroup) ooiDetailed, context)
                    && !SocialGroupUtils.hasRequestedMembership((SocialGroup) ooiDetailed, context)
                    && ((SocialGroup) ooiDetailed).getGroupState() == GroupState.PRIVATE;
            // The organizer cannot leave; the organizer uses CANCEL_TEAM_ACTIVITY instead.
            case LEAVE_TEAM_ACTIVITY:
                if (ooiDetailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }

                return TeamActivityUtilsKt.isParticipant((TeamActivity) ooiDetailed, context) && !TeamActivityUtilsKt.isOrganizer((TeamActivity) ooiDetailed, context);
            // Direct joining is for PUBLIC activities the user is not part of yet.
            case JOIN_TEAM_ACTIVITY:
                if (ooiDetailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }

                // Only public is allowed.
                return !TeamActivityUtilsKt.isParticipant((TeamActivity) ooiDetailed, context)
                    && ((TeamActivity) ooiDetailed).getVisibility() == TeamActivity.Visibility.PUBLIC;
            // Both answers share one rule: an invitation exists and has not been answered.
            case ACCEPT_TEAM_ACTIVITY_INVITATION:
            case REJECT_TEAM_ACTIVITY_INVITATION:
                if (ooiDetailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }

                return TeamActivityUtilsKt.isInvited((TeamActivity) ooiDetailed, context)
                    && !TeamActivityUtilsKt.hasAnsweredInvitation((TeamActivity) ooiDetailed, context);
            // Participation can be requested for any visibility except PRIVATE, so a PUBLIC
            // activity can offer both JOIN_TEAM_ACTIVITY and this request to the same user.
            // Organizers, participants and users who already asked are excluded.
            case REQUEST_TEAM_ACTIVITY_JOIN:
                if (ooiDetailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }

                return !TeamActivityUtilsKt.isParticipant((TeamActivity) ooiDetailed, context)
                    && !TeamActivityUtilsKt.hasRequestedParticipation((TeamActivity) ooiDetailed, context)
                    && !TeamActivityUtilsKt.isOrganizer((TeamActivity) ooiDetailed, context)
                    && ((TeamActivity) ooiDetailed).getVisibility() != TeamActivity.Visibility.PRIVATE;
            // Only the organizer sees the cancellation request and the cancellation itself.
            case CANCEL_TEAM_ACTIVITY:
            case REQUEST_CANCEL_TEAM_ACTIVITY:
                if (ooiDetailed.getType() != OoiType.TEAM_ACTIVITY) {
                    return false;
                }

                return TeamActivityUtilsKt.isOrganizer((TeamActivity) ooiDetailed, context);
            // Three stages decide. Listed types first need a usable contact email (for offers, a
            // booking URL) and return false without one. Then a top partner display option grants
            // the action, and finally the official hut flag does. Example: a POI with an email and
            // TOP_PARTNER_REGULAR returns true; the same POI without display options returns
            // false; a hut with an email and the official flag but no display options returns
            // true.
            case OPEN_INQUIRE: {
                OoiType type = ooiDetailed.getType();

                switch (type) {
                    case HUT:
                        if (((Hut) ooiDetailed).getContact() == null) {
                            return false;
                        }
                        if (((Hut) ooiDetailed).getContact().getEmail() == null || ((Hut) ooiDetailed).getContact().getEmail().isEmpty()) {
                            return false;
                        }
                        break;
                    case POI:
                        if (((Poi) ooiDetailed).getContact() == null) {
                            return false;
                        }
                        if (((Poi) ooiDetailed).getContact().getEmail() == null || ((Poi) ooiDetailed).getContact().getEmail().isEmpty()) {
                            return false;
                        }
                        break;
                    case LODGING:
                        if (((Lodging) ooiDetailed).getContact() == null) {
                            return false;
                        }
                        if (((Lodging) ooiDetailed).getContact().getEmail() == null || ((Lodging) ooiDetailed).getContact().getEmail().isEmpty
                            ()) {
                            return false;
                        }
                        break;
                    case OFFER:
                        if (((Offer) ooiDetailed).getBookingUrl() == null) {
                            return false;
                        }
                        if (((Offer) ooiDetailed).getBookingUrl().isEmpty()) {
                            return false;
                        }
                        break;
                    case GASTRONOMY:
                        if (((Gastronomy) ooiDetailed).getContact() == null) {
                            return false;
                        }
                        if (((Gastronomy) ooiDetailed).getContact().getEmail() == null || ((Gastronomy) ooiDetailed).getContact().getEmail
                            ().isEmpty()) {
                            return false;
                        }
                        break;
                }

                // Types not listed in the inner switch skip the contact checks and reach this test
                // directly; an event with a top partner option, for example, is available.
                if (ooiDetailed.getMeta() != null && ooiDetailed.getMeta().getDisplayOptions() != null) {
                    if (ooiDetailed.getMeta().getDisplayOptions().contains(Meta.DisplayOption.TOP_PARTNER_REGULAR)
                        || ooiDetailed.getMeta().getDisplayOptions().contains(Meta.DisplayOption.TOP_PARTNER_REACH)) {
                        return true;
                    }
                }

                // Last fallback, for huts only; any other type without a top partner option ends
                // as false.
                if (ooiDetailed.getType() == OoiType.HUT) {
                    return ((Hut) ooiDetailed).hasHutInfo(HutInfo.IS_OFFICIAL_AV_MOUNTAIN_HUT);
                }

                return false;
            }

            // Availability uses the same extractor list that OPEN_GALLERY later shows, so the
            // action appears only when that list is non-empty.
            case OPEN_GALLERY: {
                // images exist
                return ooiDetailed.getImages() != null
                    // ooi count > 0
                    && !OoiIdExtractor.getGalleryImages(ooiDetailed).isEmpty();
            }

            // Either the short or the long text is enough.
            case OPEN_DESCRIPTION: {
                // Short or long texts exist
                return ooiDetailed.getTexts() != null
                    && (StringUtils.isNotBlank(ooiDetailed.getTexts().getShort())
                    || StringUtils.isNotBlank(ooiDetailed.getTexts().getLong()));
            }

            // These cases defer to static checks on the submodule fragments that executeWithTag
            // opens, so the menu entry and the fragment's content check share one rule.
            case OPEN_DETAILS:
                return OoiDetailFragment2.isAvailableFor(ooiDetailed);

            case OPEN_ROADBOOK:
                return DirectionsFragment.hasDirections(ooiDetailed);

            case OPEN_GETTING_THERE_MODULE:
                return GettingThereFragment.hasContent(ooiDetailed)
                    && isPremiumAccess(ooiDetailed);

            case OPEN_CLASSIFIED_POI_DESCRIPTION:
                return DescriptionFragment.hasDescriptions(ooiDetailed);

            case OPEN_CURRENT_RISKS:
                return RisksFragment.hasRiskDescription(ooiDetailed);

            case OPEN_CURRENT_WEATHER:
                return WeatherFragment.hasWeatherDescription(ooiDetailed);

            case OPEN_LITERATURE:
                return RecommendationsFragment.hasRecommendations(ooiDetailed);

            // Reading the review and question lists requires a published item and premium access;
            // writing a new one is governed separately by NEW_REVIEW and NEW_QUESTION.
            case OPEN_REVIEWS:
            case OPEN_QUESTIONS:
                return isPublished(ooiDetailed) && isPremiumAccess(ooiDetailed);

            case OPEN_STATISTICS:
                return StatisticsFragment.hasPremiumAccess(ooiDetailed);

            // OPEN_SHOP_URL in executeWithTag casts to Literature without a type test, so this
            // LITERATURE check keeps that cast valid.
            case OPEN_SHOP_URL:
                return ooiDetailed.getType() == OoiType.LITERATURE
                    && ((Literature) ooiDetailed).getShopUrl() != null;

            // Stage and parent lists use the same extractor calls as executeWithTag, so a
            // non-empty result here means the list shown there has entries.
            case OPEN_STAGES:
                return !OoiIdExtractor.getStageTourIds(ooiDetailed).isEmpty();

            // Only stage parents are counted here, while executeWithTag also appends challenge
            // ids. Because this requires at least one parent id, the single-entry branch there can
            // read index 0.
            case OPEN_PART_OF_STAGES:
                return !OoiIdExtractor.getStageTourParentIds(ooiDetailed).isEmpty();

            case OPEN_OOIS:
                return !OoiIdExtractor.getOoiIds(ooiDetailed).isEmpty();

            // && binds tighter than ||, so a facility qualifies with either a reachability text or
            // a reachability type. Example: a facility with null texts but a reachability type
            // returns true.
            case OPEN_REACHABILITY: {
                Facility facility = ooiDetailed.getType() == OoiType.FACILITY ? (Facility) ooiDetailed : null;

                return facility != null
                    && (facility.getTexts() != null && facility.getTexts().getReachabilityText() != null
                    || facility.getReachabilityType() != null);
            }

            // A facility with an empty responsible list gets false; executeWithTag tests the same
            // emptiness before opening the list.
            case OPEN_RESPONSIBLES:
                return ooiDetailed.getType() == OoiType.FACILITY
                    && ((Facility) ooiDetailed).getResponsiblePersons().size() > 0;

            case OPEN_CURRENT_INFORMATION:
                return OoiConditionsFragment.hasConditions(ooiDetailed);

            case OPEN_SKIPASSES:
                return SkiPassesFragment.isAvailableFor(ooiDetailed);

            // Both rest stop actions use the same extractor and differ only in the title
            // executeWithTag shows.
            case OPEN_REST_STOPS:
            case OPEN_SKI_RESORT_REST_STOPS:
                return !OoiIdExtractor.getRestStopIds(ooiDetailed).isEmpty();

            case OPEN_SKI_LODGINGS:
                return !OoiIdExtractor.getLodgingIds(ooiDetailed).isEmpty();

            case OPEN_TOUR_RECOMMENDATIONS:
                return !OoiIdExtractor.getTourRecommendationIds(ooiDetailed).isEmpty();

            case OPEN_TRANSIT_TOURS:
                return !OoiIdExtractor.getTransitTourIds(ooiDetailed).isEmpty();

            case OPEN_ACCESS_TOURS:
                return !OoiIdExtractor.getAccessTourIds(ooiDetailed).isEmpty();

            case OPEN_ACCESSIBILITY_REPORT:
                return !OoiIdExtractor.getAccessibilityReportIds(ooiDetailed).isEmpty();

            case OPEN_CONTACT:
                return ContactFragment.hasContact(ooiDetailed);

            case OPEN_SKI_RESORT_CURRENT_INFORMATION:
                return SkiResortFragment.isAvailableFor(ooiDetailed);

            // The item and its author must both be published and the author id must exist, because
            // OPEN_AUTHOR opens a profile built from this author object.
            case OPEN_AUTHOR:
                return ooiDetailed.getMeta() != null && ooiDetailed.getMeta().getAuthor() != null
                    && ooiDetailed.getMeta().getAuthor().getId() != null
                    && isPublished(ooiDetailed)
                    && ooiDetailed.getMeta().getAuthor().getWorkflow() == Meta.WorkflowState.PUBLISHED;

            // The source id must be set, because OPEN_SOURCE opens details for that source.
            case OPEN_SOURCE:
                return ooiDetailed.getMeta() != null && ooiDetailed.getMeta().getSource() != null
                    && ooiDetailed.getMeta().getSource().getId() != null
                    && isPublished(ooiDetailed);

            case OPEN_ALL_DATES:
                return EventDatesFragment.isEvent(ooiDetailed);

            case OPEN_POI_RECOMMENDATIONS:
                return !OoiIdExtractor.getRecommendationIds(ooiDetailed).isEmpty();

            // The first || operand stands alone, so an item already downloaded is always
            // available. This keeps REMOVE_DOWNLOAD reachable even if the item later loses premium
            // access. Otherwise every term after it must hold: published, dms__enabled or owned;
            // synced; one of the listed types; offline enabled in a destination app, or unlocked,
            // or a user with offline access; and premium access. Example: a published, synced POI
            // in an unlocked app without premium meta returns true.
            case REQUEST_DOWNLOAD:
            case DOWNLOAD:
            case DOWNLOAD_WITHOUT_IMAGES:
            case REMOVE_DOWNLOAD:
                return OfflineMapsLiveData.isDownloaded(context, ooiDetailed.getId())
                    || (isPublished(ooiDetailed) || context.getResources().getBoolean(R.bool.dms__enabled) || isOwnedContent(context,
                        ooiDetailed))
                    && !RepositoryManager.instance(context).utils().isUnsyncedContent(ooiDetailed)
                    // Allowed types
                    && (ooiDetailed.getType() == OoiType.TOUR
                    || ooiDetailed.getType() == OoiType.TRACK
                    || ooiDetailed.getType() == OoiType.POI
                    || ooiDetailed.getType() == OoiType.EVENT
                    || ooiDetailed.getType() == OoiType.LODGING
                    || ooiDetailed.getType() == OoiType.HUT
                    || ooiDetailed.getType() == OoiType.SKIRESORT
                    || ooiDetailed.getType() == OoiType.OFFER
                    || ooiDetailed.getType() == OoiType.FACILITY)
                    // Offline availability
                    && (context.getResources().getBoolean(R.bool.destination_app__enabled)
                    && context.getResources().getBoolean(R.bool.offline__enabled)
                    || PurchaseSettings.isUnlocked(context)
                    || isProUserCheck(context))
                    && isPremiumAccess(ooiDetailed);

            // 3D flight needs a tour, ski resort or track, premium access, and either a membership
            // level above 1 or a purchase unlock. executeWithTag also checks connectivity.
            case FLIGHT_3D:
                return (ooiDetailed.getType() == OoiType.TOUR || ooiDetailed.getType() == OoiType.SKIRESORT || ooiDetailed.getType() ==
                    OoiType.TRACK)
                    && isPremiumAccess(ooiDetailed)
                    && (hasMembershipLevel(context) || PurchaseSettings.isUnlocked(context));

            // Same access rule as FLIGHT_3D, with no type restriction.
            case MAP_3D_MODE:
                return isPremiumAccess(ooiDetailed)
                    && (hasMembershipLevel(context) || PurchaseSettings.isUnlocked(context));

            // Two independent branches. The first takes a non-plan tour when flight_video__enabled
            // is on and tests no user. The second takes an owned track for a pro user or an
            // unlocked app and does not read the flag. The Tour cast is reached only after the
            // TOUR test.
            case FLIGHT_VIDEO_CREATION:
                return (context.getResources().getBoolean(R.bool.flight_video__enabled)
                    && ooiDetailed.getType() == OoiType.TOUR && !((Tour) ooiDetailed).hasLabel(Label.PLAN))
                    || (ooiDetailed.getType() == OoiType.TRACK
                    && isOwnedContent(context, ooiDetailed)
                    && (isProUser(context)
                    || PurchaseSettings.isUnlocked(context)));

            // Offered for every track whose workflow is not PUBLISHED.
            case PUBLISH_TRACK:
                return ooiDetailed.getType() == OoiType.TRACK
                    && ooiDetailed.getMeta().getWorkflow() != Meta.WorkflowState.PUBLISHED;

            // All organization listings are offered for any organization; executeWithTag builds
            // queries filtered by its id, which may yield empty lists.
            case OPEN_ORGANIZATION_TOURS:
            case OPEN_ORGANIZATION_LISTS:
            case OPEN_ORGANIZATION_CONDITIONS:
            case OPEN_AUTHORS:
            case OPEN_LODGINGS:
            case OPEN_HUTS:
            case OPEN_POIS:
                return ooiDetailed.getType() == OoiType.ORGANIZATION;

            // Either business hours text or structured opening hours is enough.
            case OPEN_OPENING_HOURS:
                return (ooiDetailed.getTexts() != null && ooiDetailed.getTexts().getBusinessHours() != null) || OoiExtensionsKt.getOpeningHours(ooiDetailed) != null;

            // The count comes from the community info; a missing info object or zero conditions
            // hides the action.
            case OPEN_CONDITIONS:
                return ooiDetailed.getCommunityInfo() != null && ooiDetailed.getCommunityInfo().getConditionCount() > 0;

            // Booking needs meta with display options, even for offers and official huts; without
            // them the result is false. Among items with options, official huts, offers and top
            // partners qualify when the booking pair has a non-empty first value. OPEN_BOOKING
            // then opens that value without checking it again.
            case OPEN_BOOKING: {
                boolean isAVHut = ooiDetailed.getType() == OoiType.HUT && ((Hut) ooiDetailed).hasHutInfo(HutInfo.IS_OFFICIAL_AV_MOUNTAIN_HUT);

                if (ooiDetailed.getMeta() != null && ooiDetailed.getMeta().getDisplayOptions() != null) {
                    if (isAVHut ||
                        ooiDetailed.getType() == OoiType.OFFER
                        || ooiDetailed.getMeta().getDisplayOptions().contains(Meta.DisplayOption.TOP_PARTNER_REACH)
                        || ooiDetailed.getMeta().getDisplayOptions().contains(Meta.DisplayOption.TOP_PARTNER_REGULAR)) {

                        androidx.core.util.Pair<String, String> url = OoiIdExtractor.getBookingPair(ooiDetailed);

                        return url != null && url.first != null && !url.first.isEmpty();
                    }
                    return false;
                }
                // With no meta or no display options, booking is not offered.
                return false;
            }

            case OPEN_WEBSITE:
                break;
            // Only events can carry a ticket URL; other types keep ticketUrl null and return
            // false. An empty string also counts as missing.
            case OPEN_TICKET_URL:
                String ticketUrl = null;

                if (ooiDetailed.getType() == OoiType.EVENT) {
                    EventSnippet event = (Event) ooiDetailed;

                    if (event.getRegistrationInfo() != null) {
                        ticketUrl = event.getRegistrationInfo().getTicketUrl();
                    }
                }

                return ticketUrl != null && !ticketUrl.isEmpty();
            // The route planner and the getting-there dialog both need the item's point;
            // PLAN_A_ROUTE passes it to the plan route intent.
            case PLAN_A_ROUTE:
            case OPEN_GETTING_THERE_DIALOG:
                return ooiDetailed.getPoint() != null && isPremiumAccess(ooiDetailed);
            // Non-facility items get an empty list, so only facilities with documents qualify.
            // executeWithTag may still show nothing if none of those documents has a URL.
            case OPEN_FACILITY_DOCUMENTS:
                List<Document> documents = ooiDetailed.getType() == OoiType.FACILITY ? ((Facility) ooiDetailed).getDocuments() : Collections
                    .emptyList();
                return !documents.isEmpty();

            case OPEN_SIGNPOST_DETAILS:
                return SignpostFragment.hasSignpost(ooiDetailed);

            // Conditions can be reported for non-plan tours, tracks, POIs, huts and ski resorts,
            // only by logged-in users with premium access to the item. The Tour cast is guarded by
            // the TOUR test on its left.
            case NEW_CONDITION:
                return ((ooiDetailed.getType() == OoiType.TOUR && !((Tour) ooiDetailed).hasLabel(Label.PLAN))
                    || ooiDetailed.getType() == OoiType.TRACK
                    || ooiDetailed.getType() == OoiType.POI
                    || ooiDetailed.getType() == OoiType.HUT
                    || ooiDetailed.getType() == OoiType.SKIRESORT)
                    && isLoggedIn(context)
                    && isPremiumAccess(ooiDetailed);
            // No login test here; executeWithTag asks for login when no user is present. The TOUR
            // clause lets every non-tour pass and rejects only plan tours.
            case NEW_QUESTION:
            case NEW_REVIEW:
                return isPremiumAccess(ooiDetailed)
                    && ooiDetailed.getType() != OoiType.ORGANIZATION
                    && (ooiDetailed.getType() != OoiType.TOUR || !((Tour) ooiDetailed).hasLabel(Label.PLAN))
                    && ooiDetailed.getType() != OoiType.IMAGE
                    && ooiDetailed.getType() != OoiType.GUIDE
                    && ooiDetailed.getType() != OoiType.TASK;

            // Tasks and inspections need the dms__enabled flag and a facility.
            case NEW_TASK:
            case NEW_INSPECTION:
                return context.getResources().getBoolean(R.bool.dms__enabled)
                    && ooiDetailed.getType() == OoiType.FACILITY;

            // Navigation needs the feature, a tour or track, premium access, and an app config
            // that exists and does not disable navigation; a null config returns false.
            case START_NAVIGATION:
                AppConfig appConfig = OAApplication.getAppConfig(context);

                return NavigationSupport.isNavigationEnabled(context)
                    && (ooiDetailed.getType() == OoiType.TOUR
                    || ooiDetailed.getType() == OoiType.TRACK)
                    && isPremiumAccess(ooiDetailed)
                    && appConfig != null && !appConfig.isNavigationDisabled();
            // While a recording is active, resuming is never offered, whatever item is shown.
            case RESUME_RECORDING: {
                TrackRecorderPreferences trackPreferences = new TrackRecorderPreferences(context);

                if (trackPreferences.isActive()) {
                    return false;
                }

                // Only Track instances can be resumed; the track's joined timestamps decide.
                if (ooiDetailed instanceof Track) {
                    List<Long> timestamps = ((Track) ooiDetailed).getGeoJson().joinedTimestamps();

                    // A null or empty list skips the search and ends at the false below.
                    if (timestamps != null && !timestamps.isEmpty()) {
                        // Find the last not-null timestamp.
                        ListIterator<Long> listIterator = timestamps.listIterator(timestamps.size());
                        // Walks backwards, so trailing null or non-positive entries are skipped
                        // and the last valid timestamp is tested. Example: for [t1, t2, null, 0],
                        // t2 is tested; if it is 30 minutes old the result is true, at 61 minutes
                        // false unless debug mode is on. A list with no positive value falls
                        // through to false.
                        while (listIterator.hasPrevious()) {
                            Long timestamp = listIterator.previous();

                            if (timestamp != null && timestamp > 0) {
                                // Resumable within one hour after the last timestamp.
                                return ((System.currentTimeMillis() - timestamp) < (3600 * 1000))
                                    || (OAApplication.getAppConfig(context) != null && OAApplication.getAppConfig(context).isDebugMode());
                            }
                        }
                    }
                }

                return false;
            }

            // Template use needs the track recorder flag, a track or tour, and premium access.
            case USE_AS_TEMPLATE:
                return context.getResources().getBoolean(R.bool.track_recorder__enabled) &&
                    (ooiDetailed.getType() == OoiType.TRACK || ooiDetailed.getType() == OoiType.TOUR) &&
                    isPremiumAccess(ooiDetailed);

            // Reads the same profile source as user above. showMoreMenu also hides this entry
            // until the connected accounts status is SHOW.
            case CONNECTED_ACCOUNTS_SEND_ROUTE: {
                final User connectedUser = UserProfileLoader.Companion.getInstance((Application) context.getApplicationContext()).getValue();
                // Routes may be sent to connected accounts.
                return ooiDetailed.getType() == OoiType.TOUR && connectedUser != null
                    && connectedUser.getConnectedAccounts() != null
                    && !connectedUser.getConnectedAccounts().isEmpty()
                    && isPremiumAccess(ooiDetailed);
            }

            // GPX export covers tours, tracks and POIs that have premium access, are synced, and
            // are published, owned or shared by token. executeWithTag repeats the type test and
            // returns early for other types.
            case EXPORT_GPX:
                return (ooiDetailed.getType() == OoiType.TOUR
                    || ooiDetailed.getType() == OoiType.TRACK
                    || ooiDetailed.getType() == OoiType.POI)
                    && isPremiumAccess(ooiDetailed)
                    && !isUnsyncedContent(context, ooiDetailed)
                    && (isPublished(ooiDetailed)
                    || isOwnedContent(context, ooiDetailed)
                    || shareToken != null);

            // Publishing is offered for every tour and social group, with no ownership or workflow
            // test.
            case SET_PUBLIC:
                return ooiDetailed.getType() == OoiType.TOUR || ooiDetailed.getType() == OoiType.SOCIAL_GROUP;

            // Deletion depends on ownership only.
            case DELETE:
                return isOwnedContent(context, ooiDetailed);

            // Reached by constants without a case, such as EMAIL, CALL_CELL_PHONE, OPEN_MAP,
            // OPEN_TASKS and the OPEN_SOCIAL_PROFILE_ constants. The EMAIL, CALL_CELL_PHONE and
            // social profile branches of executeWithTag do nothing for non-organizations.
            default:
                return true;
        }

        // Same homepage call with the same false argument as the OPEN_WEBSITE branch of
        // executeWithTag, so availability and the opened URL agree. An empty string counts as no
        // website.
        String website = OoiIdExtractor.getHomepage(ooiDetailed, false);
        return website != null && !website.isEmpty();
    }

    /**
     * Maps overflow menu ids to actions and returns null for any other id, which showMoreMenu
     * skips. Some ids map to a confirmation step (track conversion, download), others to the
     * direct action (plan conversion). ooi_menu_plan_a_route leads to OPEN_GETTING_THERE_DIALOG
     * rather than PLAN_A_ROUTE, and ooi_menu_following leads to STAR_LIST.
     */
    public static OoiAction fromMenuItemId(final int menuItemId) {
        switch (menuItemId) {
            case R.id.ooi_menu_convert_track_to_route:
                return OoiAction.REQUEST_CONVERT_TRACK_TO_ROUTE;
            case R.id.ooi_menu_rate:
                return OoiAction.NEW_REVIEW;
            case R.id.ooi_create_question:
                return OoiAction.NEW_QUESTION;
            case R.id.ooi_menu_convert_plan_to_route:
                return OoiAction.CONVERT_PLAN_TO_ROUTE;
            case R.id.ooi_menu_copy_route:
                return OoiAction.COPY_ROUTE;
            case R.id.ooi_menu_start_navigation:
                return OoiAction.START_NAVIGATION;
            case R.id.ooi_menu_resume_recording:
                return OoiAction.RESUME_RECORDING;
            case R.id.ooi_menu_use_as_template:
                return OoiAction.USE_AS_TEMPLATE;
            case R.id.ooi_menu_start_3D_flight:
                return OoiAction.FLIGHT_3D;
            case R.id.ooi_menu_add_to_my_map:
                return OoiAction.TOGGLE_ON_MY_MAP;
            case R.id.ooi_menu_export_gpx:
                return OoiAction.EXPORT_GPX;
            case R.id.ooi_menu_condition:
                return OoiAction.NEW_CONDITION;
            case R.id.ooi_menu_plan_a_route:
                return OoiAction.OPEN_GETTING_THERE_DIALOG;
            case R.id.ooi_menu_publish:
                return OoiAction.PUBLISH_TRACK;
            case R.id.ooi_menu_flight_video_creation:
                return OoiAction.FLIGHT_VIDEO_CREATION;
            case R.id.ooi_menu_team_activity:
                return OoiAction.CREATE_TEAM_ACTIVITY;
            case R.id.ooi_menu_download:
                return OoiAction.REQUEST_DOWNLOAD;
            case R.id.ooi_menu_following:
                return OoiAction.STAR_LIST;
            case R.id.ooi_menu_bookmark:
                return OoiAction.BOOKMARK;
            case R.id.ooi_menu_new_task:
                return OoiAction.NEW_TASK;
            case R.id.ooi_menu_new_inspection:
                return OoiAction.NEW_INSPECTION;
            case R.id.ooi_menu_connected_accounts_send_route:
                return CONNECTED_ACCOUNTS_SEND_ROUTE;
            case R.id.item_delete:
                return DELETE;
            default:
                return null;
        }
    }

    /**
     * Entry point without a tag, so the share token comes from ShareTokenCache.
     */
    public void execute(final OoiDetailsFragment ooiDetailsFragment, final OoiDetailed ooiDetailed,
                        final List<androidx.core.util.Pair<View, String>> elementPairs) {
        executeWithTag(ooiDetailsFragment, ooiDetailed, elementPairs, null);
    }

    /**
     * A non-null tag replaces the cached share token; COPY_ROUTE and the track recorder actions
     * forward it. elementPairs carry shared-element views for the branches that pass them on to
     * showFragment.
     */
    public void executeWithTag(final OoiDetailsFragment ooiDetailsFragment, final OoiDetailed ooiDetailed,
                               final List<androidx.core.util.Pair<View, String>> elementPairs, final String tag) {

        // AndroidX rejects fragment transactions once the state is saved, and a detached fragment
        // has no host, so in both cases the action is dropped silently.
        if (ooiDetailsFragment.isStateSaved() || ooiDetailsFragment.isDetached()) {
            return;
        }

        final Context context = ooiDetailsFragment.getContext();
        final FragmentActivity activity = ooiDetailsFragment.getActivity();

        // Context and activity can still be null while the fragment detaches. Later branches need
        // both, for example the activity that starts SaveOfflineService.
        if (context == null || activity == null) {
            return;
        }

        // Computed once and captured by the recorder callback below, so the value seen at tap time
        // is the one used after the login gate.
        final String shareToken = tag == null ? ShareTokenCache.getToken(context, ooiDetailed.getId()) : tag;

        switch (this) {
            // Analytics is recorded before the login gate, so taps by logged-out users count too;
            // openBookmarkDialog sends those users to login.
            case BOOKMARK:
                Analytics2.trackOoiAction("bookmark", ooiDetailed.getType());
                UserAccessGate.whenUserPresent(ooiDetailsFragment, isUser -> openBookmarkDialog(ooiDetailsFragment, ooiDetailed, isUser));
                break;
            // The number is read again here; a null number does nothing.
            case CALL_PHONE: {
                String phoneNumber = OoiExtensionsKt.phoneNumber(ooiDetailed);

                if (phoneNumber != null) {
                    ooiDetailsFragment.startActivity(IntentFactory.createCallIntent(phoneNumber));
                }
                break;
            }

            // The claim runs inside the user observer. claimFacilityResponsibility re-checks every
            // condition with the user it receives and does nothing if one no longer holds.
            case CLAIM_FACILITY_RESPONSIBILITY:
                UserAccessGate.observeUser(ooiDetailsFragment,
                    user -> claimFacilityResponsibility(ooiDetailed, context, ooiDetailsFragment, user));
                break;
            case CLAIM_TASK_RESPONSIBILITY:
                UserAccessGate.observeUser(ooiDetailsFragment,
                    user -> claimTaskResponsibility(ooiDetailed, context, ooiDetailsFragment, user));
                break;
            // Non-basket items only record analytics. For baskets, both branches pass the gate's
            // flag on, so toggleStarredBasket chooses between starring and login.
            case STAR_LIST:
                Analytics2.trackOoiAction("follow", ooiDetailed.getType());

                if (ooiDetailed instanceof Basket) {
                    UserAccessGate.whenUserPresent(ooiDetailsFragment, isUser -> {
                        if (isUser) {
                            return toggleStarredBasket(context, ooiDetailed, ooiDetailsFragment, true);
                        } else {
                            return toggleStarredBasket(context, ooiDetailed, ooiDetailsFragment, false);
                        }
                    });
                }
                break;
            // Publishing builds a copy of the item with workflow PUBLISHED and sends it through
            // the matching repository; any other type leaves the inner switch with no effect.
            case SET_PUBLIC: {
                switch (ooiDetailed.getType()) {
                    case TOUR:
                        Tour tour = (Tour) ooiDetailed;
                        // When no repository is found for this id, nothing is sent. On success
                        // onTourPublished publishes images on first publication, pops two back
                        // stack entries and syncs ROUTES.
                        Repository<Tour> repo = ToursRepository.concreteRepositoryById(context, tour.getId());

                        if (repo != null) {
                            BaseRequest<Tour> request = repo.tryUpdate(
                                tour.newBuilder().meta(
                                    tour.getMeta().newBuilder().workflow(Meta.WorkflowState.PUBLISHED).build()
                                ).build()
                            );
                            request.async(createTourPublishListener(ooiDetailsFragment));
                        }
                        break;
                    case SOCIAL_GROUP:
                        // The group is switched to PUBLIC; onSocialGroupUpdated then pops two back
                        // stack entries and syncs SOCIAL_GROUPS.
                        SocialGroup socialGroup = (SocialGroup) ooiDetailed;
                        RepositoryManager.instance(context).getSocialGroups()
                            .tryUpdate(socialGroup.newBuilder()
                                .groupState(GroupState.PUBLIC)
                                .build())
                            .async(createSocialGroupListener(ooiDetailsFragment));
                        break;
                }
                break;
            }
            // The pro-user gate's flag reaches toggleOnMyMap. When it is false, that method
            // navigates to the MY_MAP target instead of changing the basket.
            case TOGGLE_ON_MY_MAP:
                Analytics2.trackOoiAction("myMap", ooiDetailed.getType());
                UserAccessGate.whenProUser(ooiDetailsFragment, isPro -> toggleOnMyMap(context, ooiDetailed, ooiDetailsFragment, isPro));
                break;
            // Follow and unfollow results request a SOCIAL_FOLLOWING sync only on success with a
            // network available; failures and offline results request none.
            case FOLLOW: {
                RepositoryManager repositoryManager = RepositoryManager.instance(context);
                JavaResult.from(repositoryManager.getSocialFollowing().follow(ooiDetailed))
                    .async(r -> onFollowDone(context, repositoryManager, r));
                break;
            }
            case UNFOLLOW: {
                RepositoryManager repositoryManager = RepositoryManager.instance(context);
                JavaResult.from(repositoryManager.getSocialFollowing().unfollow(ooiDetailed))
                    .async(r -> onUnfollowDone(context, repositoryManager, r));
                break;
            }
            // Plan imports ask the user before completing the import.
            case REQUEST_CONVERT_PLAN_TO_ROUTE: {
                // Confirmation only. The dialog is tagged REQUEST_CONVERT_PLAN_TO_ROUTE.name();
                // the import itself is the separate CONVERT_PLAN_TO_ROUTE action.
                Analytics2.trackOoiAction("createRoute", ooiDetailed.getType());

                ooiDetailsFragment.showDialog(AlertDialogFragment.builder()
                        .setTitle(ooiDetailsFragment.getString(R.string.complete_tour))
                        .setMessage(ooiDetailsFragment.getString(R.string.complete_tour_text))
                        .setPositiveButton(ooiDetailsFragment.getString(R.string.complete_tour))
                        .setNegativeButton(ooiDetailsFragment.getString(R.string.cancel))
                        .build(),
                    REQUEST_CONVERT_PLAN_TO_ROUTE.name());

                break;
            }
            case CONVERT_PLAN_TO_ROUTE: {
                // Imports the plan as a route; a null request sends nothing. The listener opens
                // the OriginType screen for the new tour with origin CONVERT_PLAN and the plan's
                // id, and syncs ROUTES even if the fragment is gone.
                Tour plan = (Tour) ooiDetailed;

                BaseRequest<Tour> request = RepositoryManager.instance(context).getRoutes().importPlan(plan, false);
                if (request != null) {
                    request.async(createTourListener(ooiDetailsFragment,
                        OriginType.Origin.CONVERT_PLAN, ooiDetailed.getId()));
                }
                break;
            }
            // Track import requests ask the user before importing the track.
            case REQUEST_CONVERT_TRACK_TO_ROUTE: {
                // Confirmation only, tagged with this constant's name; CONVERT_TRACK_TO_ROUTE
                // performs the import.
                Analytics2.trackOoiAction("createRoute", ooiDetailed.getType());

                ooiDetailsFragment.showDialog(AlertDialogFragment.builder()
                        .setMessage(ooiDetailsFragment.getString(R.string.createRoute_text))
                        .setPositiveButton(ooiDetailsFragment.getString(R.string.createRoute))
                        .setNegativeButton(ooiDetailsFragment.getString(R.string.cancel))
                        .build(),
                    REQUEST_CONVERT_TRACK_TO_ROUTE.name());
                break;
            }
            case CONVERT_TRACK_TO_ROUTE: {
                // Imports by track id through the application context's repository manager. The
                // listener gets no origin id, so OriginType.newInstance receives null for it.
                Track track = (Track) ooiDetailed;

                BaseRequest<Tour> request = RepositoryManager.instance(context.getApplicationContext())
                    .getRoutes().importTrack(track.getId());
                if (request != null) {
                    request.async(createConvertTrackListener(ooiDetailsFragment,
                        OriginType.Origin.CONVERT_TRACK));
                }
                break;
            }
            case CONVERTED_TRACK_TO_ROUTE: {
                // Only shows the save-tour dialog with the video choice, tagged with this
                // constant's name.
                ooiDetailsFragment.showDialog(
                    AlertDialogFragment.builder()
                        .setTitle(ooiDetailsFragment.getString(R.string.dialog_title_save_tour))
                        .setMessage(ooiDetailsFragment.getString(R.string.welvefen_askforvideo))
                        .setPositiveButton(ooiDetailsFragment.getString(R.string.welvefen_make_video_text))
                        .setNegativeButton(ooiDetailsFragment.getString(R.string.welvefen_videooption_reject))
                        .build(),
                    CONVERTED_TRACK_TO_ROUTE.name()
                );
                break;
            }
            case LEAVE_SOCIAL_GROUP:
                // The social group and team activity calls below send their request with no
                // listener. Nothing here requests a sync or changes the screen.
                RepositoryManager.instance(context).getSocialGroups().leave(ooiDetailed.getId()).async((ResultListener) null);
                break;
            case JOIN_SOCIAL_GROUP: {
                // Unlike CREATE_TEAM_ACTIVITY, a missing user gets no login prompt; the join is
                // simply skipped.
                UserAccessGate.whenUserPresent(ooiDetailsFragment, isUser -> {
                    if (isUser) {
                        RepositoryManager.instance(context).getSocialGroups().join(ooiDetailed.getId()).async((ResultListener) null);
                    }
                    return null;
                });
                break;
            }
            case ACCEPT_SOCIAL_GROUP_INVITATION:
                RepositoryManager.instance(context).getSocialGroups().accept(ooiDetailed.getId()).async((ResultListener) null);
                break;
            case REJECT_SOCIAL_GROUP_INVITATION:
                RepositoryManager.instance(context).getSocialGroups().reject(ooiDetailed.getId()).async((ResultListener) null);
                break;
            case REQUEST_SOCIAL_GROUP_JOIN:
                RepositoryManager.instance(context).getSocialGroups().request(ooiDetailed.getId()).async((ResultListener) null);
                break;
            case LEAVE_TEAM_ACTIVITY:
                RepositoryManager.instance(context).getTeamActivities().leave(ooiDetailed.getId()).async((ResultListener) null);
                break;
            case JOIN_TEAM_ACTIVITY:
                RepositoryManager.instance(context).getTeamActivities().join(ooiDetailed.getId()).async((ResultListener) null);
                break;
            case ACCEPT_TEAM_ACTIVITY_INVITATION:
                RepositoryManager.instance(context).getTeamActivities().accept(ooiDetailed.getId()).async((ResultListener) null);
                break;
            case REJECT_TEAM_ACTIVITY_INVITATION:
                RepositoryManager.instance(context).getTeamActivities().reject(ooiDetailed.getId()).async((ResultListener) null);
                break;
            case REQUEST_TEAM_ACTIVITY_JOIN:
                RepositoryManager.instance(context).getTeamActivities().request(ooiDetailed.getId()).async((ResultListener) null);
                break;
            case REQUEST_CANCEL_TEAM_ACTIVITY: {
                // Cancelable confirmation; CANCEL_TEAM_ACTIVITY performs the cancellation.
                ooiDetailsFragment.showDialog(
                    AlertDialogFragment.builder()
                        .setMessage(context.getString(R.string.teamActivityCancelTeamActivityAlertMessage))
                        .setPositiveButton(context.getString(R.string.teamActivity_cancelTour))
                        .setNegativeButton(context.getString(R.string.cancel))
                        .setCancelable(true)
                        .build(),
                    REQUEST_CANCEL_TEAM_ACTIVITY.name());
                break;
            }
            case CANCEL_TEAM_ACTIVITY:
                // The result value is ignored; once the request completes, team activities sync
                // and the screen navigates back.
                RepositoryManager.instance(context).getTeamActivities()
                    .cancel((TeamActivity) ooiDetailed)
                    .async(ignored -> requestTeamActivitiesSync(context, ooiDetailsFragment, ignored));
                break;

            case COPY_ROUTE: {
                // The route copy screen gets the tour id, its category id and the share token, so
                // a tour shared by token can be copied.
                Analytics2.trackOoiAction("copyRoute", ooiDetailed.getType());
                ooiDetailsFragment.getDelegate().showFragment(CopyRouteFragment.newInstance(
                    ooiDetailed.getId(),
                    ooiDetailed.getCategory().getId(),
                    shareToken), null);
                break;
            }
            case CREATE_TEAM_ACTIVITY: {
                // Logged-in users get the team activity editor seeded with this item's id; others
                // are sent to login. Analytics counts only the logged-in path.
                UserAccessGate.whenUserPresent(ooiDetailsFragment, isUser -> {
                    if (isUser) {
                        Analytics2.trackOoiAction("jointTrip", ooiDetailed.getType());
                        ooiDetailsFragment.getDelegate().showFragment(TeamActivityEditFragment.newInstance(ooiDetailed.getId()), null);
                    } else {
                        Navigator.showLogin(ooiDetailsFragment);
                    }
                    return null;
                });
                break;
            }
            case OPEN_INQUIRE: {
                // The inquiry URL is built for this item and shown in a web view fragment titled
                // with the contact string.
                String inquireUrl = ooiDetailsFragment.getOax().projectX().inquireUrl(ooiDetailed);
                ooiDetailsFragment.getDelegate().showFragment(WebViewFragment2.createInstanceWithTitle(inquireUrl, context.getString(R.string.contact)), null);
                break;
            }

            case OPEN_GALLERY: {
                // Same list as the isAvailable check. One image opens the viewer directly, passing
                // whether the item itself is an IMAGE. Two or more open a list with at most 4
                // visible items and no footer action. An empty list does nothing.
                List<Image> images = OoiIdExtractor.getGalleryImages(ooiDetailed);
                if (!images.isEmpty()) {
                    MapContainerFragment fragment;
                    if (images.size() == 1) {
                        fragment = ImageViewerFragment.newInstance(images,
                            ooiDetailed.getType() == OoiType.IMAGE);
                    } else {
                        fragment = OoiListFragment.newInstanceWithTitleId(
                            R.string.gallery,
                            new SnippetListFragment.Builder()
                                .setMaxVisibleItems(4)
                                .setImages(images)
                                .setFooterActionEnabled(false)
                        );
                    }
                    ooiDetailsFragment.getDelegate().showFragment(fragment, elementPairs);
                }
                break;
            }

            case OPEN_DESCRIPTION: {
                // The description opens as a bottom sheet; the last flag is true only for
                // knowledge pages.
                ooiDetailsFragment.showDialog(DescriptionBottomSheetFragment.newInstanceFromOoi(
                    context,
                    ooiDetailed,
                    ooiDetailed.getType() == OoiType.KNOWLEDGE_PAGE
                ), OPEN_DESCRIPTION.name());
                break;
            }

            case OPEN_DETAILS: {
                ooiDetailsFragment.showSubmoduleFragment(OoiDetailFragment2.newInstance());
                break;
            }
            case OPEN_ROADBOOK: {
                ooiDetailsFragment.showSubmoduleFragment(DirectionsFragment.newInstance());
                break;
            }
            case OPEN_GETTING_THERE_MODULE: {
                ooiDetailsFragment.showSubmoduleFragment(GettingThereFragment.newInstance());
                break;
            }
            case OPEN_CLASSIFIED_POI_DESCRIPTION: {
                ooiDetailsFragment.showSubmoduleFragment(DescriptionFragment.newInstance());
                break;
            }
            case OPEN_CURRENT_RISKS: {
                ooiDetailsFragment.showSubmoduleFragment(RisksFragment.newInstance());
                break;
            }
            case OPEN_CURRENT_WEATHER: {
                ooiDetailsFragment.showSubmoduleFragment(WeatherFragment.newInstance());
                break;
            }
            case OPEN_LITERATURE: {
                // The recommendations fragment receives both the literature ids and the map ids of
                // the item.
                ooiDetailsFragment.showSubmoduleFragment(RecommendationsFragment.newInstance(context,
                    OoiIdExtractor.getLiteratureIds(ooiDetailed),
                    OoiIdExtractor.getMapIds(ooiDetailed)));
                break;
            }
            case OPEN_REVIEWS: {
                // Reviews, questions and tasks share one list navigator, told apart by type; the
                // item is passed as a related reference built from its snippet.
                ooiDetailsFragment.showSubmoduleFragment(ReviewListNavigator.create(ReviewListNavigator.Type.REVIEWS, OoiExtensionsKt.toRelatedOoi(ooiDetailed.asSnippet()), true));
                break;
            }
            case OPEN_QUESTIONS: {
                ooiDetailsFragment.showSubmoduleFragment(ReviewListNavigator.create(ReviewListNavigator.Type.QUESTIONS, OoiExtensionsKt.toRelatedOoi(ooiDetailed.asSnippet()), true));
                break;
            }
            case OPEN_TASKS: {
                ooiDetailsFragment.showSubmoduleFragment(ReviewListNavigator.create(ReviewListNavigator.Type.TASKS, OoiExtensionsKt.toRelatedOoi(ooiDetailed.asSnippet()), true));
                break;
            }
            case OPEN_STATISTICS: {
                ooiDetailsFragment.showSubmoduleFragment(StatisticsFragment.newInstance(ooiDetailed.getId()));
                break;
            }
            case OPEN_SHOP_URL: {
                // The cast to Literature relies on isAvailable having checked the type. The URL is
                // normalized with ensureHttpUrl, and if no intent is created nothing opens, unlike
                // openUrl, which falls back to a web view.
                String shopUrl = ((Literature) ooiDetailed).getShopUrl();
                if (shopUrl != null) {
                    Analytics2.trackShopLink(ooiDetailed.getCategory().getTitle(), shopUrl);
                    Intent intent = IntentFactory.createViewIntent(context, StringExtensionsKt.ensureHttpUrl(shopUrl));
                    if (intent != null) {
                        ooiDetailsFragment.startActivity(intent);
                    }
                }
                break;
            }
            case OPEN_STAGES: {
                ooiDetailsFragment.showSubmoduleFragment(
                    OoiListFragment.newInstanceWithTitleId(
                        R.string.stages,
                        new SnippetListFragment.Builder()
                            .setIds(OoiIdExtractor.getStageTourIds(ooiDetailed))
                    )
                );
                break;
            }
            case OPEN_PART_OF_STAGES: {
                // getStageTourParentIds must return a mutable list, because challenge ids are
                // appended to it. Example: one parent and no challenges open that parent directly,
                // typed with the current item's type; one parent and one challenge give two ids
                // and a list titled stages.
                List<String> tourIds = OoiIdExtractor.getStageTourParentIds(ooiDetailed);
                List<String> challengeIds = OoiIdExtractor.getChallengeIds(ooiDetailed);
                tourIds.addAll(challengeIds);

                if (tourIds.size() > 1) {
                    MapListDestination destination = MapListDestination.Companion.create(
                        ooiDetailsFragment.getString(R.string.stages),
                        new SnippetListFragment.Builder().setIds(tourIds)
                    );

                    ooiDetailsFragment.getDelegate().showFragment(destination, null);
                } else {
                    // Reading index 0 relies on isAvailable requiring at least one parent id.
                    ooiDetailsFragment.getDelegate().showFragment(OoiDetailsFragment.newInstance(tourIds.get(0), ooiDetailed.getType()), null);
                }
                break;
            }
            case OPEN_OOIS: {
                MapListDestination destination = MapListDestination.Companion.create(
                    ooiDetailsFragment.getString(R.string.related_content),
                    new SnippetListFragment.Builder().setIds(OoiIdExtractor.getOoiIds(ooiDetailed))
                );

                ooiDetailsFragment.getDelegate().showFragment(destination, null);
                break;
            }
            case OPEN_REACHABILITY: {
                ooiDetailsFragment.showSubmoduleFragment(ReachabilityFragment2.newInstance(ooiDetailed));
                break;
            }
            case OPEN_RESPONSIBLES: {
                // Responsible persons open as a list-only view built from their ids; an empty list
                // opens nothing.
                Facility facility = ooiDetailed.getType() == OoiType.FACILITY ? (Facility) ooiDetailed : null;

                if (facility != null && !facility.getResponsiblePersons().isEmpty()) {
                    MapListDestination destination = MapListDestination.Companion.createWithViewTypes(
                        ooiDetailsFragment.getString(R.string.responsiblePersons),
                        false,
                        0,
                        new MapListDestination.ViewType[]{MapListDestination.ViewType.LIST},
                        new SnippetListFragment.Builder().setIds(CollectionUtils
                            .asIdList(facility.getResponsiblePersons()))
                    );

                    ooiDetailsFragment.getDelegate().showFragment(destination, null);
                }
                break;
            }
            case OPEN_CURRENT_INFORMATION: {
                ooiDetailsFragment.showSubmoduleFragment(OoiConditionsFragment.newInstance());
                break;
            }
            case OPEN_SKIPASSES: {
                ooiDetailsFragment.showSubmoduleFragment(SkiPassesFragment.newInstance(context));
                break;
            }

            case OPEN_REST_STOPS: {
                // Rest stops and ski resort rest stops use the same ids and differ only in title.
                MapListDestination destination = MapListDestination.Companion.create(
                    ooiDetailsFragment.getString(R.string.reststops),
                    new SnippetListFragment
                        .Builder()
                        .setIds(OoiIdExtractor.getRestStopIds(ooiDetailed)));
                ooiDetailsFragment.getDelegate().showFragment(destination, null);
                break;
            }
            case OPEN_SKI_RESORT_REST_STOPS: {
                MapListDestination destination = MapListDestination.Companion.create(
                    ooiDetailsFragment.getString(R.string.skiresort_reststops),
                    new SnippetListFragment
                        .Builder()
                        .setIds(OoiIdExtractor.getRestStopIds(ooiDetailed))
                );

                ooiDetailsFragment.getDelegate().showFragment(destination, null);
                break;
            }
            case OPEN_SKI_LODGINGS: {
                MapListDestination destination = MapListDestination.Companion.create(
                    ooiDetailsFragment.getString(R.string.lodgings),
                    new SnippetListFragment
                        .Builder()
                        .setIds(OoiIdExtractor.getLodgingIds(ooiDetailed))
                );

                ooiDetailsFragment.getDelegate().showFragment(destination, null);
                break;
            }
            case OPEN_TOUR_RECOMMENDATIONS: {
                MapListDestination destination = MapListDestination.Companion.create(ooiDetailsFragment.getString(R.string.poi_tourRecommendations),
                    new SnippetListFragment.Builder().setIds(OoiIdExtractor.getTourRecommendationIds(ooiDetailed)));
                ooiDetailsFragment.getDelegate().showFragment(destination, null);
                break;
            }
            case OPEN_TRANSIT_TOURS: {
                MapListDestination destination = MapListDestination.Companion.create(ooiDetailsFragment.getString(R.string.transitionsToFurtherHuts),
                    new SnippetListFragment.Builder().setIds(OoiIdExtractor.getTransitTourIds(ooiDetailed)));
                ooiDetailsFragment.getDelegate().showFragment(destination, null);
                break;
            }
            case OPEN_ACCESS_TOURS: {
                MapListDestination destination = MapListDestination.Companion.create(ooiDetailsFragment.getString(R.string.access_tours_section_title),
                    new SnippetListFragment.Builder().setIds(OoiIdExtractor.getAccessTourIds(ooiDetailed)));
                ooiDetailsFragment.getDelegate().showFragment(destination, null);
                break;
            }
            case OPEN_ACCESSIBILITY_REPORT: {
                // Exactly one report opens its details directly, typed ACCESSIBILITY_REPORT; any
                // other count, including zero, shows a list submodule.
                List<String> ooiIds = OoiIdExtractor.getAccessibilityReportIds(ooiDetailed);
                if (ooiIds.size() == 1) {
                    ooiDetailsFragment.getDelegate().showFragment(OoiDetailsFragment.newInstance(ooiIds.get(0), OoiType.ACCESSIBILITY_REPORT), null);
                } else {
                    ooiDetailsFragment.showSubmoduleFragment(
                        OoiListFragment.newInstanceWithTitleId(
                            R.string.accessibility,
                            new SnippetListFragment.Builder().setIds(ooiIds)
                        )
                    );
                }
                break;
            }
            case OPEN_CONTACT: {
                ooiDetailsFragment.showSubmoduleFragment(ContactFragment.showMetaInfo());
                break;
            }
            case OPEN_SKI_RESORT_CURRENT_INFORMATION: {
                ooiDetailsFragment.showSubmoduleFragment(SkiResortFragment.newInstance());
                break;
            }
            case OPEN_AUTHOR: {
                // Meta and author are read without null checks here; isAvailable required both.
                ooiDetailsFragment.getDelegate().showFragment(UserProfileFragment.newInstanceForAuthor(ooiDetailed.getMeta().getAuthor()), elementPairs);
                break;
            }
            case OPEN_SOURCE: {
                // The source is checked again here, so a missing source or id does nothing.
                Source source = ooiDetailed.getMeta() != null ? ooiDetailed.getMeta().getSource() : null;

                if (source != null && source.getId() != null) {
                    ooiDetailsFragment.getDelegate().showFragment(OoiDetailsFragment.newInstanceForSource(source), elementPairs);
                }
                break;
            }
            case OPEN_ALL_DATES: {
                ooiDetailsFragment.showSubmoduleFragment(EventDatesFragment.newInstance(context));
                break;
            }
            case OPEN_POI_RECOMMENDATIONS: {
                MapListDestination destination = MapListDestination.Companion.create(ooiDetailsFragment.getString(R.string.nearby),
                    new SnippetListFragment.Builder().setIds(OoiIdExtractor.getRecommendationIds(ooiDetailed)));
                ooiDetailsFragment.getDelegate().showFragment(destination, null);
                break;
            }
            case REQUEST_DOWNLOAD: {
                // Analytics first; then the offline gate's flag goes to handleOfflineDownload,
                // which downloads, prompts, offers removal or redirects.
                Analytics2.trackOoiAction("download", ooiDetailed.getType());

                UserAccessGate.whenOfflineAllowed(ooiDetailsFragment, isOfflineAllowed -> {
                    return handleOfflineDownload(ooiDetailsFragment, context, ooiDetailed, elementPairs, isOfflineAllowed);
                });
                break;
            }
            case DOWNLOAD: {
                // SaveOfflineService receives the item id and the media flag under the extras
                // ooi_id and should_save_media; after it starts, the offline overview opens.
                // DOWNLOAD_WITHOUT_IMAGES differs only in that flag.
                Intent intent = new Intent(activity, SaveOfflineService.class);
                intent.putExtra("ooi_id", ooiDetailed.getId());
                intent.putExtra("should_save_media", true);
                activity.startService(intent);
                ooiDetailsFragment.startActivity(IntentFactory.createOfflineOverviewIntent(context));
                break;
            }
            case DOWNLOAD_WITHOUT_IMAGES: {
                Intent intent = new Intent(activity, SaveOfflineService.class);
                intent.putExtra("ooi_id", ooiDetailed.getId());
                intent.putExtra("should_save_media", false);
                activity.startService(intent);
                ooiDetailsFragment.startActivity(IntentFactory.createOfflineOverviewIntent(context));
                break;
            }
            case REMOVE_DOWNLOAD:
                // Removal needs the offline id registered for this item; without one nothing is
                // removed.
                String useCaseId = OfflineMapsLiveData.getOfflineId(context, ooiDetailed.getId());
                if (useCaseId != null) {
                    OfflineUtils.removeUseCases(context, CollectionUtils.wrap(useCaseId));
                }
                break;
            case MAP_3D_MODE: {
                // Without a connection only a toast appears. Destination apps open the 3D map
                // directly, with no membership check. Other apps go through the membership gate,
                // which opens the map or the MAP_3D_MODE target.
                if (!ConnectivityUtils.isOnline(context)) {
                    Toast.makeText(context, R.string.alert_3dflight_failedOffline, Toast.LENGTH_LONG).show();
                } else if (context.getResources().getBoolean(R.bool.destination_app__enabled)) {
                    ooiDetailsFragment.getDelegate().showFragment(MapFragment2.newInstanceForOoi(ooiDetailed.getId(), ooiDetailed.getTitle()),
                        null);
                } else {
                    UserAccessGate.whenMembershipPresent(ooiDetailsFragment, isMember -> startMap3DMode(ooiDetailsFragment, ooiDetailed, isMember));
                }
                break;
            }
            case FLIGHT_3D: {
                Analytics2.trackOoiAction("flight3D", ooiDetailed.getType());

                // Same three-way split as MAP_3D_MODE, opening the web flight view instead of the
                // map.
                if (!ConnectivityUtils.isOnline(context)) {
                    Toast.makeText(context, R.string.alert_3dflight_failedOffline, Toast.LENGTH_LONG).show();
                } else if (context.getResources().getBoolean(R.bool.destination_app__enabled)) {
                    ooiDetailsFragment.getDelegate().showFragment(OoiWebFragment.newInstance(ooiDetailed.getId(), ooiDetailed.getTitle()),
                        null);
                } else {
                    UserAccessGate.whenMembershipPresent(ooiDetailsFragment, isMember -> startFlight3D(ooiDetailsFragment, ooiDetailed, isMember));
                }
                break;
            }
            case FLIGHT_VIDEO_CREATION: {
                // Video creation goes through the pro-user gate; createFlightVideo shows the
                // paywall to non-pro users.
                Analytics2.trackOoiAction("makeVideo", ooiDetailed.getType());
                UserAccessGate.whenProUser(ooiDetailsFragment, isPro -> {
                    return createFlightVideo(context, ooiDetailsFragment, ooiDetailed, isPro);
                });
                break;
            }
            case PUBLISH_TRACK: {
                Analytics2.trackOoiAction("publish", ooiDetailed.getType());
                // Confirmation for publishing a track, tagged PUBLISH_TRACK.name(); this branch
                // publishes nothing itself.
                ooiDetailsFragment.showDialog(AlertDialogFragment.builder()
                        .setTitle(ooiDetailsFragment.getString(R.string.publish_track_modal_title))
                        .setMessage(ooiDetailsFragment.getString(R.string.publish_track_modal_text))
                        .setPositiveButton(ooiDetailsFragment.getString(R.string.ok))
                        .setNegativeButton(ooiDetailsFragment.getString(R.string.cancel))
                        .build(),
                    PUBLISH_TRACK.name());
                break;
            }
            case OPEN_ORGANIZATION_TOURS: {
                // The organization listings are content queries filtered by the organization id.
                // Tours, lodgings, huts and sights open as map-and-list destinations, while lists,
                // conditions and authors open as list submodules.
                MapListDestination destination = MapListDestination.Companion.create(
                    ooiDetailsFragment.getString(R.string.tours),
                    new SnippetListFragment
                        .Builder()
                        .setContentQuery(ToursContentQuery.builder().organizationId(ooiDetailed.getId()).build())
                );

                ooiDetailsFragment.getDelegate().showFragment(destination, null);
                break;
            }
            case OPEN_ORGANIZATION_LISTS: {
                ooiDetailsFragment.showSubmoduleFragment(
                    OoiListFragment.newInstanceWithTitleId(
                        R.string.lists,
                        new SnippetListFragment
                            .Builder()
                            .setContentQuery(BasketsContentQuery.builder().organizationId(ooiDetailed.getId()).build())
                    )
                );
                break;
            }
            case OPEN_ORGANIZATION_CONDITIONS: {
                ooiDetailsFragment.showSubmoduleFragment(OoiListFragment.newInstanceWithTitleId(
                    R.string.currentConditions,
                    new SnippetListFragment
                        .Builder()
                        .setContentQuery(ConditionsContentQuery.builder().organizationId(ooiDetailed.getId()).build())

                ));
                break;
            }
            case OPEN_AUTHORS: {
                ooiDetailsFragment.showSubmoduleFragment(
                    OoiListFragment.newInstanceWithTitleId(
                        R.string.authors,
                        new SnippetListFragment
                            .Builder()
                            .setContentQuery(AuthorsContentQuery.builder().organizationId(ooiDetailed.getId()).build())
                    )
                );
                break;
            }
            case OPEN_LODGINGS: {
                MapListDestination destination = MapListDestination.Companion.create(
                    ooiDetailsFragment.getString(R.string.lodgings),
                    new SnippetListFragment
                        .Builder()
                        .setContentQuery(LodgingsContentQuery.builder().organizationId(ooiDetailed.getId()).build())
                );

                ooiDetailsFragment.getDelegate().showFragment(destination, null);
                break;
            }
            case OPEN_HUTS: {
                MapListDestination destination = MapListDestination.Companion.create(
                    ooiDetailsFragment.getString(R.string.huts),
                    new SnippetListFragment
                        .Builder()
                        .setContentQuery(HutsContentQuery.builder().organizationId(ooiDetailed.getId()).build())
                );

                ooiDetailsFragment.getDelegate().showFragment(destination, null);
                break;
            }
            case OPEN_POIS: {
                MapListDestination destination = MapListDestination.Companion.create(
                    ooiDetailsFragment.getString(R.string.sights),
                    new SnippetListFragment
                        .Builder()
                        .setContentQuery(
                            PoisContentQuery.builder().organizationId(ooiDetailed.getId()).build()
                        )
                );
                ooiDetailsFragment.getDelegate().showFragment(destination, null);
                break;
            }
            case OPEN_OPENING_HOURS: {
                ooiDetailsFragment.showSubmoduleFragment(OpenTimesFragment.newInstance());
                break;
            }
            case OPEN_CONDITIONS: {
                // Conditions come from a related query of type CONDITIONS for this item's id.
                ooiDetailsFragment.showSubmoduleFragment(
                    OoiListFragment.newInstanceWithTitleId(
                        R.string.currentConditions,
                        new SnippetListFragment
                            .Builder()
                            .setRelatedQuery(
                                RelatedQuery.builder().id(ooiDetailed.getId()).type(RelatedQuery.Type.CONDITIONS).build()
                            )
                    )
                );
                break;
            }
            case OPEN_BOOKING: {
                // first is read without a null check; isAvailable returns true only when the pair
                // and a non-empty first value exist.
                androidx.core.util.Pair<String, String> urlPair = OoiIdExtractor.getBookingPair(ooiDetailed);
                openUrl(ooiDetailsFragment, urlPair.first);
                break;
            }
            case OPEN_WEBSITE:
                // A null homepage does nothing; an empty one would still reach openUrl, which
                // isAvailable prevents.
                String websiteUrl = OoiIdExtractor.getHomepage(ooiDetailed, false);
                if (websiteUrl != null) {
                    openUrl(ooiDetailsFragment, websiteUrl);
                }
                break;
            case OPEN_TICKET_URL:
                // Derives the ticket URL the same way as isAvailable, but here only null is
                // rejected.
                String ticketUrl = null;

                if (ooiDetailed.getType() == OoiType.EVENT) {
                    EventSnippet event = (Event) ooiDetailed;

                    if (event.getRegistrationInfo() != null) {
                        ticketUrl = event.getRegistrationInfo().getTicketUrl();
                    }
                }

                if (ticketUrl != null) {
                    openUrl(ooiDetailsFragment, ticketUrl);
                }
                break;

            case PLAN_A_ROUTE: {
                // The planner intent is built from the item's point, which isAvailable requires to
                // be non-null.
                Intent intent = IntentFactory.createPlanRouteIntent(context, ooiDetailed.getPoint());
                ooiDetailsFragment.startActivity(intent);
                break;
            }
            case OPEN_GETTING_THERE_DIALOG: {
                Analytics2.trackOoiAction("gettingThere", ooiDetailed.getType());

                // When showApproachDialog returns false, directions start straight away without a
                // dialog.
                if (!GettingThereFragment.showApproachDialog(ooiDetailsFragment, TAG_GETTING_THERE_DIALOG)) {
                    GettingThereFragment.startDirectionsActivity(ooiDetailsFragment, ooiDetailed);
                }
                break;
            }
            case OPEN_FACILITY_DOCUMENTS: {
                // Only documents with a non-empty URL become items; untitled ones get a formatted
                // label with their id. Example: of three documents only one has a URL, so one item
                // results and opens directly. Two or more items open a list titled document, and
                // zero items open nothing.
                List<Document> ooiDocuments = ooiDetailed.getType() == OoiType.FACILITY ? ((Facility) ooiDetailed).getDocuments() :
                    Collections.emptyList();

                if (!ooiDocuments.isEmpty()) {
                    List<GenericItemsModule.ModuleItem> moduleItems = new ArrayList<>();

                    for (Document document : ooiDocuments) {
                        String url = document.getUrl();

                        if (url != null && !url.isEmpty()) {
                            Bundle args = new Bundle();
                            BundleUtils.put(args, "argument_document", document);
                            moduleItems.add(
                                GenericItemsModule.newDialogItem(
                                    document.getTitle() != null ?
                                        document.getTitle() :
                                        ResourceTextBuilder.createWithResource(context, R.string.document_value).withValue(document.getId()).getText(),
                                    null,
                                    DocumentFragment.class,
                                    args,
                                    false
                                )
                            );
                        }
                    }

                    if (moduleItems.size() > 1) {
                        ooiDetailsFragment.getDelegate().showFragment(
                            GenericItemsModule.newInstance(ooiDetailsFragment.getString(R.string.document), moduleItems), null);
                    } else if (moduleItems.size() == 1) {
                        GenericItemsModule.ModuleItem moduleItem = moduleItems.get(0);
                        GenericItemsModule.showItem(activity, ooiDetailsFragment.getDelegate(), moduleItem);
                    }
                }
                break;
            }
            case OPEN_SIGNPOST_DETAILS:
                ooiDetailsFragment.showSubmoduleFragment(SignpostFragment.newInstance(ooiDetailed));
                break;
            case NEW_REVIEW:
            case NEW_QUESTION: {
                // openNewReviewOrQuestion reads this constant to choose between review and
                // question, so both cases share one branch.
                UserAccessGate.whenUserPresent(ooiDetailsFragment, isUser -> {
                    return openNewReviewOrQuestion(ooiDetailsFragment, ooiDetailed, isUser);
                });
                break;
            }
            case NEW_CONDITION: {
                // A user is required before the condition editor opens; onConditionConfirmed sends
                // everyone else to login.
                Analytics2.trackOoiAction("condition", ooiDetailed.getType());

                UserAccessGate.whenUserPresent(ooiDetailsFragment, confirmed -> onConditionConfirmed(ooiDetailsFragment, ooiDetailed, confirmed));
                break;
            }
            case NEW_TASK: {
                // Tasks and inspections open the same editor; its boolean argument is false for
                // tasks and true for inspections.
                Analytics2.trackOoiAction("createTask", ooiDetailed.getType());

                ooiDetailsFragment.getDelegate()
                    .showFragment(EditTaskFragment.forRelatedOoi(null, false, OoiExtensionsKt.toRelatedOoi(ooiDetailed.asSnippet())), null);
                break;
            }
            case NEW_INSPECTION: {
                ooiDetailsFragment.getDelegate()
                    .showFragment(EditTaskFragment.forRelatedOoi(null, true, OoiExtensionsKt.toRelatedOoi(ooiDetailed.asSnippet())), null);
                break;
            }
            case START_NAVIGATION:
            case USE_AS_TEMPLATE: {
                // Both recorder actions wait for a user and forward the share token as the tag;
                // startTrackRecorderAfterLogin picks navigation or template mode from this
                // constant.
                UserAccessGate.whenUserPresent(ooiDetailsFragment, isUser -> startTrackRecorderAfterLogin(ooiDetailsFragment, ooiDetailed, context, shareToken, isUser));
                break;
            }
            case RESUME_RECORDING: {
                // Restarts recording of this track in the service, confirms with a toast and
                // leaves the details screen.
                Intent intent = TrackRecorderService.Companion.createIntent(context, ooiDetailed.getId());
                context.startService(intent);

                Toast.makeText(ooiDetailsFragment.getContext(), R.string.track_resume_notification, Toast.LENGTH_SHORT)
                    .show();

                ooiDetailsFragment.handleNavigationBack();
                break;
            }
            case CONNECTED_ACCOUNTS_SEND_ROUTE:
                // Only analytics and a refresh of the item happen here.
                Analytics2.trackOoiAction("sendToConnectedAccounts", ooiDetailed.getType());
                ooiDetailsFragment.refreshOoi();
                break;
            case EXPORT_GPX:
                Analytics2.trackOoiAction("exportGPX", ooiDetailed.getType());

                // The type is checked again even though isAvailable checks it. This branch returns
                // instead of breaking, with the same effect, since nothing follows the switch.
                if (ooiDetailed.getType() != OoiType.TOUR
                    && ooiDetailed.getType() != OoiType.TRACK
                    && ooiDetailed.getType() != OoiType.POI) {
                    return;
                }

                // Without a network an info dialog appears. Online, apps without advanced
                // community start the export directly, while advanced community apps require a
                // logged-in user first.
                if (!ConnectivityHelper.isNetworkAvailable(context)) {
                    ooiDetailsFragment.showDialog(
                        AlertDialogFragment.builder().setMessage(context.getString(R.string.alert_gpx_export_failed_offline))
                            .setPositiveButton(context.getString(R.string.ok))
                            .build(),
                        EXPORT_GPX.name()
                    );
                } else {
                    if (!ooiDetailsFragment.getResources().getBoolean(R.bool.community__advanced_community)) {
                        ooiDetailsFragment.showDialog(GpxExportTask.newInstance(ooiDetailed), EXPORT_GPX.name());
                    } else {
                        UserAccessGate.whenUserPresent(ooiDetailsFragment, isUser -> {
                            return exportGpxConfirmed(ooiDetailsFragment, ooiDetailed, isUser);
                        });
                    }
                }
                break;
            case CHALLENGE_SIGNUP:
                // The signup listener shows a toast and syncs CHALLENGES only on success while the
                // fragment is still referenced.
                JavaResult.from(RepositoryManager.instance(context).getChallenges().signup((Challenge) ooiDetailed))
                    .async(createChallengeSignupListener(ooiDetailsFragment, ooiDetailed));
                break;
            case CHALLENGE_LEAVE:
                // On success onChallengeLeft records analytics, syncs CHALLENGES and navigates
                // back.
                JavaResult.from(RepositoryManager.instance(context).getChallenges().leave((Challenge) ooiDetailed))
                    .async(r -> onChallengeLeft(ooiDetailed, context, ooiDetailsFragment, r));
                break;
            case REQUEST_CHALLENGE_LEAVE:
                ooiDetailsFragment.showDialog(
                    AlertDialogFragment.builder()
                        .setMessage(context.getResources().getString(R.string.challenges_leavechallenge_alert_message))
                        .setPositiveButton(context.getResources().getString(R.string.challenges_leavechallenge))
                        .setNegativeButton(ooiDetailsFragment.getString(R.string.cancel))
                        .build(),
                    REQUEST_CHALLENGE_LEAVE.name());
                break;
            case OPEN_RELATED_TRACKS:
                ooiDetailsFragment.showSubmoduleFragment(ChallengeTracksFragment.newInstance(ooiDetailed.getId()));
                break;
            case OPEN_CHALLENGES_LEADERBOARD:
                ooiDetailsFragment.showSubmoduleFragment(ChallengeLeaderboardFragment.newInstance(ooiDetailed.getId()));
                break;
            case OPEN_ORGANIZATION:
                // Only the first sponsor is opened, as an organization details screen previewed
                // with its title and primary image id; challenges without sponsors do nothing.
                if (ooiDetailed instanceof Challenge) {
                    Challenge challenge = (Challenge) ooiDetailed;
                    if (challenge.getSponsoredBy() != null && !challenge.getSponsoredBy().isEmpty()) {
                        String orgId = challenge.getSponsoredBy().get(0).getId();
                        String orgTitle = challenge.getSponsoredBy().get(0).getTitle();
                        String imageId = challenge.getSponsoredBy().get(0).getPrimaryImage().getId();
                        ooiDetailsFragment.getDelegate().showFragment(
                            OoiDetailsFragment.newInstanceWithPreview(orgId, orgTitle, OoiType.ORGANIZATION, imageId, null, false, null), elementPairs);
                    }
                }
                break;
            case CHALLENGE_POI_CHECK_IN:
                // Check-in needs a last known location; without one nothing happens and no message
                // appears. Otherwise challenges at that location are loaded, and
                // showChallengeCheckInResult reports the outcome.
                Location location = LocationUtils.getLastKnownLocation(context);

                if (location != null) {
                    ChallengeTracker.Companion.getInstance(context)
                        .loadChallengesAt(LocationExtensionsKt2.toApiLocation(location)).async(createChallengeCheckInListener(ooiDetailsFragment, ooiDetailed));
                }
                break;
            case REQUEST_CHALLENGE_SIGNUP:
                // The terms are HTML and are turned into plain text for the dialog message.
                ooiDetailsFragment.showDialog(AlertDialogFragment.builder()
                        .setMessage(HtmlUtils.fromHtml(ooiDetailed.getTexts().getTerms()).toString())
                        .setPositiveButton(context.getResources().getString(R.string.challenge_acceptTermsSignUp))
                        .setNegativeButton(ooiDetailsFragment.getString(R.string.cancel))
                        .build(),
                    REQUEST_CHALLENGE_SIGNUP.name());
                break;
            case OPEN_CHALLENGES_REWARDS:
                openUrl(ooiDetailsFragment, ((Challenge) ooiDetailed).getPrizeButtonUrl());
                break;
            case OPEN_SOCIAL_GROUPS_PARTICIPANTS:
                // The members screen gets an admin flag for the current user.
                ooiDetailsFragment.getDelegate().showFragment(
                    SocialGroupMembersFragment.newInstance(ooiDetailed.getId(),
                        SocialGroupUtils.isAdmin((SocialGroup) ooiDetailed, context)), null);
                break;
            case OPEN_TEAM_ACTIVITY_RELATED_OOI:
                // getTargetContent() is non-null here because isAvailable requires it.
                RelatedOoi relatedOoi = ((TeamActivity) ooiDetailed).getTargetContent();
                ooiDetailsFragment.getDelegate().showFragment(OoiDetailsFragment.newInstance(relatedOoi.getId(), relatedOoi.getType()),
                    null);
                break;
            case ADD_TEAM_ACTIVITY_PARTICIPANTS:
                // Opens the participants screen with the item id, the author id from meta and the
                // flag true.
                ooiDetailsFragment.getDelegate().showFragment(
                    TeamActivityParticipantsFragment.newInstance(ooiDetailed.getId(), ooiDetailed.getMeta().getAuthor().getId
                        (), true), null);
                break;
            case OPEN_HOMEPAGE:
                openUrl(ooiDetailsFragment, OoiExtensionsKt.getHomepage(ooiDetailed));
                break;
            case EMAIL:
                // EMAIL and CALL_CELL_PHONE read the organization contact; other types do nothing,
                // and a null email intent opens nothing.
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    Intent intent = IntentFactory.createEmailIntent(context, ((Organization) ooiDetailed).getContact().getEmail());
                    if (intent != null) {
                        ooiDetailsFragment.startActivity(intent);
                    }
                }
                break;

            case CALL_CELL_PHONE:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    ooiDetailsFragment.startActivity(IntentFactory.createCallIntent(((Organization) ooiDetailed).getContact().getCellPhone()));
                }
                break;
            case OPEN_SOCIAL_PROFILE_YOUTUBE:
                // Each social profile case reads one field of the organization's web profile and
                // opens it through openUrl.
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(ooiDetailsFragment, ((Organization) ooiDetailed).getWebProfile().getYoutube());
                }
                break;
            case OPEN_SOCIAL_PROFILE_FACEBOOK:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(ooiDetailsFragment, ((Organization) ooiDetailed).getWebProfile().getFacebook());
                }
                break;
            case OPEN_SOCIAL_PROFILE_INSTAGRAM:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(ooiDetailsFragment, ((Organization) ooiDetailed).getWebProfile().getInstagram());
                }
                break;
            case OPEN_SOCIAL_PROFILE_TIKTOK:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(ooiDetailsFragment, ((Organization) ooiDetailed).getWebProfile().getTiktok());
                }
                break;
            case OPEN_SOCIAL_PROFILE_THREADS:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(ooiDetailsFragment, ((Organization) ooiDetailed).getWebProfile().getThreads());
                }
                break;
            case OPEN_SOCIAL_PROFILE_TWITTER:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(ooiDetailsFragment, ((Organization) ooiDetailed).getWebProfile().getTwitter());
                }
                break;
            case OPEN_SOCIAL_PROFILE_LINKED_IN:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(ooiDetailsFragment, ((Organization) ooiDetailed).getWebProfile().getLinkedIn());
                }
                break;
            case OPEN_SOCIAL_PROFILE_XING:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(ooiDetailsFragment, ((Organization) ooiDetailed).getWebProfile().getXing());
                }
                break;
            case OPEN_SOCIAL_PROFILE_PINTEREST:
                if (ooiDetailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(ooiDetailsFragment, ((Organization) ooiDetailed).getWebProfile().getPinterest());
                }
                break;
            case OPEN_FOLLOWERS:
                // Followers and following open the same fragment, told apart by the tag string.
                Organization organization = ooiDetailed.getType() == OoiType.ORGANIZATION ? (Organization) ooiDetailed : null;

                if (organization != null) {
                    ooiDetailsFragment.getDelegate().showFragment(SocialFollowingFragment.createForOrganization(organization, "followers_fragment"), elementPairs);
                }
                break;
            case OPEN_FOLLOWING:
                Organization orga = ooiDetailed.getType() == OoiType.ORGANIZATION ? (Organization) ooiDetailed : null;

                if (orga != null) {
                    ooiDetailsFragment.getDelegate().showFragment(SocialFollowingFragment.createForOrganization(orga, "following_fragment"), elementPairs);
                }
                break;
            case OPEN_TECHNIQUE_DESCRIPTION:
                // Only logs a warning naming the constant.
                Logger2.warn(OoiAction.class.getName(), "Missing action implementation for " + this);
                break;
            case OPEN_PROTECTED_AREAS:
                ooiDetailsFragment.showSubmoduleFragment(
                    OoiListFragment.newInstanceWithTitleId(
                        R.string.protectedAreas,
                        new SnippetListFragment
                            .Builder()
                            .setRelatedQuery(RelatedQuery.builder().id(ooiDetailed.getId()).type(RelatedQuery.Type.PROTECTED_AREA).build())
                    )
                );
                break;
            case OPEN_NEARBY_CONDITIONS:
                // Nearby conditions use a nearby query around this item, typed with its own type
                // and limited to the conditions category.
                ooiDetailsFragment.showSubmoduleFragment(
                    OoiListFragment.newInstanceWithTitleId(
                        R.string.notices_conditions_nearby,
                        new SnippetListFragment.Builder()
                            .setNearbyQuery(NearbyQuery.builder()
                                .id(ooiDetailed.getId())
                                .type(ooiDetailed.getType())
                                .categories(CollectionUtils.wrap(ContentCategories.Category.CONDITIONS.getId()))
                                .build()
                            )
                    )
                );
                break;
            case OPEN_RISK_DESCRIPTION:
                Logger2.warn(OoiAction.class.getName(), "Missing action implementation for " + this);
                break;
            case OPEN_RULES_AND_REGULATIONS:
                // Region items are passed as snippets to the rules fragment; other types do
                // nothing.
                RegionSnippet regionSnippet = ooiDetailed.getType() == OoiType.REGION ? (RegionSnippet) ooiDetailed.asSnippet() : null;
                if (regionSnippet != null) {
                    ooiDetailsFragment.showSubmoduleFragment(OoiRulesFragment.newInstance(regionSnippet, R.string.protectedarea_rulesandregulations));
                }
                break;
            case DELETE: {
                // Deletion is only confirmed here, with a dialog tagged TAG_DELETE_DIALOG.
                ooiDetailsFragment.showDialog(AlertDialogFragment.builder()
                        .setMessage(context.getString(R.string.alert_delete_text))
                        .setPositiveButton(context.getString(R.string.yes))
                        .setNegativeButton(context.getString(R.string.no))
                        .build(),
                    TAG_DELETE_DIALOG);
                break;
            }
            case OPEN_MAP: {
                ooiDetailsFragment.openMapTab();
                break;
            }
            case SHOW_MORE_MENU:
                showMoreMenu(ooiDetailsFragment, ooiDetailed);
                break;

            case SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE: {
                // The knowledge page actions navigate to fixed targets without reading the item.
                Navigator.open(ooiDetailsFragment, new ActionRequest.Config(Navigator.NavigationTarget.EXPLORERS_CHOICE));
                break;
            }
            case SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER: {
                Navigator.open(ooiDetailsFragment,
                    new ActionRequest.Config(Navigator.NavigationTarget.VERIFIED_PARTNER));
                break;
            }
            case OPEN_TOUR_PLANNER:

                break;
            case OPEN_OOI:
                ooiDetailsFragment.getDelegate().showFragment(OoiDetailsFragment.newInstanceForSnippet(ooiDetailed.asSnippet()), null);
                break;
            case PRINT_OR_SEND_PDF:
                break;
            case SEND_QR_CODE:
                break;
            default:
                // Reached by constants without a case; only a warning is logged.
                Logger2.warn(OoiAction.class.getName(), "Missing action implementation for " + this);
                break;
        }
    }

    /**
     * Builds the overflow list. It inflates the menu chosen for the item, maps each entry's id to
     * an action, and keeps entries whose action is available and that are still visible after
     * MenuHelper updates them. A dialog opens only when more than four entries remain.
     */
    public final void showMoreMenu(OoiDetailsFragment ooiDetailsFragment, OoiDetailed ooiDetailed) {
        int overflowMenuId = MenuHelper.getMenuResource(ooiDetailsFragment.requireContext(), ooiDetailed);

        MenuBuilder menuBuilder = new MenuBuilder(ooiDetailsFragment.getContext());
        menuBuilder.inflateMenu(overflowMenuId);

        Menu menu = menuBuilder.getMenu();

        List<MenuItem> moreItems = new ArrayList<>();

        // Do not show CONNECTED_ACCOUNTS_SEND_ROUTE as long as the current status is unknown or unavailable.
        ConnectedAccountsViewModel model = new ViewModelProvider(ooiDetailsFragment).get(ConnectedAccountsViewModel.class);

        // The view model comes from a provider scoped to the fragment, so the status read below
        // belongs to the fragment's instance.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Ids without an action yield null and are left out.
            final OoiAction ooiAction = fromMenuItemId(item.getItemId());
            Context context = ooiDetailsFragment.requireContext();

            // CONNECTED_ACCOUNTS_SEND_ROUTE is skipped, before its availability test, whenever the
            // status is not SHOW, including when no status is set yet.
            if (ooiAction == CONNECTED_ACCOUNTS_SEND_ROUTE && model.getStatus().getValue() != ConnectedAccountsViewModel.Status.SHOW) {
                continue;
            }

            if (ooiAction != null) {
                // updateMenuItem runs only for available actions and can change visibility, so
                // visibility is read after it.
                if (ooiAction.isAvailable(context, ooiDetailed)) {
                    MenuHelper.updateMenuItem(context, item, ooiDetailed);
                    if (item.isVisible()) {
                        moreItems.add(item);
                    }
                }
            }
        }

        int allMenuItemsCount = moreItems.size();
        final int maxItem = 4;

        if (allMenuItemsCount > maxItem) {
            // The dialog lists the kept entries from index maxItem - 1 onward. Example: 6 kept
            // entries give indices 3, 4 and 5, so the dialog shows 3; with 4 or fewer no dialog
            // opens. Entry ids, as strings, become the tags, so each choice carries its menu id.
            List<String> menuTitles = new ArrayList<>();
            List<String> menuIDs = new ArrayList<>();
            // show more menu.
            for (int i = maxItem - 1; i < allMenuItemsCount; i++) {
                menuTitles.add(moreItems.get(i).getTitle().toString());
                menuIDs.add(Integer.toString(moreItems.get(i).getItemId()));
            }

            AlertDialogFragment dialogFragment = AlertDialogFragment.builder()
                .setItems(menuTitles)
                .setTags(menuIDs)
                .setCancelable(true)
                .setNegativeButton(ooiDetailsFragment.getString(R.string.cancel))
                .setAutoDismissOnSingleChoice(true)
                .build();

            // Shown through the child fragment manager, tagged SHOW_MORE_MENU.name().
            dialogFragment.show(ooiDetailsFragment.getChildFragmentManager(), SHOW_MORE_MENU.name());
        }
    }

    /**
     * Static wrapper around the repository's unsynced test, used by the EXPORT_GPX check.
     */
    public static boolean isUnsyncedContent(Context context, OoiDetailed ooiDetailed) {
        return (RepositoryManager.instance(context).utils().isUnsyncedContent(ooiDetailed));
    }

    /**
     * Ownership as the repository utilities decide it; BOOKMARK, DELETE, downloads, export and
     * other checks rely on it.
     */
    public final boolean isOwnedContent(Context context, OoiDetailed ooiDetailed) {
        return RepositoryManager.instance(context).utils().isOwnedContent(ooiDetailed);
    }

    // ---------------------------------------------------
    // helper methods.
    // ---------------------------------------------------
    public static ResultListener<Facility> createFacilityUpdateListener(OoiDetailsFragment ooiDetailsFragment) {
        // Returns null when the fragment has no context. The listener captures only the
        // application context, so it does not keep the fragment alive, and it requests a
        // FACILITIES sync whatever facility comes back.
        Context context = ooiDetailsFragment.getContext();

        if (context == null) {
            return null;
        }

        final Context applicationContext = context.getApplicationContext();
        return (facility) -> syncFacilities(applicationContext, facility);
    }

    /**
     * Task counterpart: null without a context, otherwise a listener that requests a TASKS sync
     * through the application context.
     */
    public static ResultListener<Task> createTaskUpdateListener(OoiDetailsFragment ooiDetailsFragment) {
        Context context = ooiDetailsFragment.getContext();

        if (context == null) {
            return null;
        }

        final Context applicationContext = context.getApplicationContext();
        return (task) -> syncTasks(applicationContext, task);
    }

    /**
     * Asks the repository manager to sync FACILITIES, so the updated responsibility is read back.
     */
    public static void syncFacilities(Context applicationContext, Facility facility) {
        RepositoryManager.instance(applicationContext)
            .requestSync(Repository.Type.FACILITIES);
    }

    public static void syncTasks(Context applicationContext, Task task) {
        RepositoryManager.instance(applicationContext)
            .requestSync(Repository.Type.TASKS);
    }

    /**
     * Track conversion has no origin id, so the tour listener gets null for it.
     */
    public static ResultListener<Tour> createConvertTrackListener(OoiDetailsFragment ooiDetailsFragment, OriginType.Origin origin) {
        return createTourListener(ooiDetailsFragment, origin, null);
    }

    /**
     * Null without a context. The fragment is held weakly, so it can be collected while the
     * request runs; onTourConverted then only skips the navigation.
     */
    public static ResultListener<Tour> createTourListener(OoiDetailsFragment ooiDetailsFragment, OriginType.Origin origin, String originId) {
        Context context = ooiDetailsFragment.getContext();

        if (context == null) {
            return null;
        }

        Context applicationContext = context.getApplicationContext();
        WeakReference<OoiDetailsFragment> ref = new WeakReference<>(ooiDetailsFragment);
        return tour -> onTourConverted(ref, origin, originId, applicationContext, tour);
    }

    /**
     * Navigation happens only while the fragment is alive and a tour came back; the ROUTES sync is
     * requested in every case.
     */
    public static void onTourConverted(WeakReference<OoiDetailsFragment> ref, OriginType.Origin origin, String originId, Context applicationContext,
                                       Tour tour) {
        final BaseFragment fragment = ref.get();

        if (fragment != null && tour != null) {
            fragment.getDelegate().showFragment(OriginType.newInstance(tour, origin, originId), null);
        }

        RepositoryManager.instance(applicationContext)
            .requestSync(Repository.Type.ROUTES);
    }

    /**
     * Null without a context; otherwise sends the check-in result to showChallengeCheckInResult
     * with the application context.
     */
    public static ResultListener<Pair<Challenge, Boolean>> createChallengeCheckInListener(OoiDetailsFragment ooiDetailsFragment, OoiDetailed challenge) {
        Context context = ooiDetailsFragment.getContext();

        if (context == null) {
            return null;
        }

        final Context applicationContext = context.getApplicationContext();
        return details -> showChallengeCheckInResult(applicationContext, challenge, details);
    }

    /**
     * A non-null first element means a check-in was recorded: challenges sync, and a toast shows
     * with {title} replaced by the challenge title. Otherwise the second element chooses between
     * the already-achieved message and nothing found.
     */
    public static void showChallengeCheckInResult(Context context, OoiDetailed challenge, Pair<Challenge,
        Boolean> challengeCompletedPair) {
        if (challengeCompletedPair.getFirst() != null) {
            RepositoryManager.instance(context).requestSync(Repository.Type.CHALLENGES);

            Toast.makeText(
                context,
                ResourceTextBuilder.createWithResource(context, R.string.challenges_notification_poi_title).replace("{title}", challenge.getTitle
                    ()).getText(),
                Toast.LENGTH_LONG
            ).show();
        } else {
            boolean alreadyAchieved = challengeCompletedPair.getSecond();
            Toast.makeText(context, context.getString(
                alreadyAchieved ? R.string.challenges_already_achieved_poi : R.string.nothing_found_title)
                , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null without a context; the listener holds the fragment weakly and passes the result to
     * onChallengeSignedUp.
     */
    public static ResultListener<JavaResult<Unit>> createChallengeSignupListener(OoiDetailsFragment ooiDetailsFragment, OoiDetailed challenge) {
        Context context = ooiDetailsFragment.getContext();

        if (context == null) {
            return null;
        }

        final Context applicationContext = context.getApplicationContext();
        WeakReference<OoiDetailsFragment> ref = new WeakReference<>(ooiDetailsFragment);

        return jr -> onChallengeSignedUp(ref, applicationContext, challenge, jr);
    }

    public static void onChallengeSignedUp(WeakReference<OoiDetailsFragment> ref, Context applicationContext, OoiDetailed challenge,
                                           JavaResult<Unit> r) {
        // Success alone is not enough: if the fragment is gone, no toast, sync or analytics
        // happens.
        if (r.isSuccess() && ref.get() != null) {
            Toast.makeText(applicationContext, R.string.challenges_signup_success, Toast.LENGTH_LONG).show();
            RepositoryManager.instance(applicationContext).requestSync(Repository.Type.CHALLENGES);

            Analytics2.trackChallengeSignup(challenge.getId(), challenge.getTitle());
        }
    }

    /**
     * Null without a context; otherwise completes through onTourPublished with the fragment held
     * weakly.
     */
    public static ResultListener<Tour> createTourPublishListener(OoiDetailsFragment ooiDetailsFragment) {
        Context context = ooiDetailsFragment.getContext();

        if (context == null) {
            return null;
        }

        final Context applicationContext = context.getApplicationContext();

        WeakReference<OoiDetailsFragment> ref = new WeakReference<>(ooiDetailsFragment);
        return tour -> onTourPublished(applicationContext, ref, tour);
    }

    /**
     * Null without a context; otherwise completes through onSocialGroupUpdated with the fragment
     * held weakly.
     */
    public static ResultListener<SocialGroup> createSocialGroupListener(OoiDetailsFragment ooiDetailsFragment) {
        Context context = ooiDetailsFragment.getContext();

        if (context == null) {
            return null;
        }

        final Context applicationContext = context.getApplicationContext();

        WeakReference<OoiDetailsFragment> ref = new WeakReference<>(ooiDetailsFragment);
        return socialGroup -> onSocialGroupUpdated(ref, applicationContext, socialGroup);
    }

    public static void onSocialGroupUpdated(WeakReference<OoiDetailsFragment> ref, Context context, SocialGroup group) {
        // Two back stack entries are popped only while the fragment is alive; the SOCIAL_GROUPS
        // sync is requested either way.
        final BaseFragment fragment = ref.get();

        if (fragment != null) {
            fragment.getDelegate().popBackStack();
            fragment.getDelegate().popBackStack();

        }
        RepositoryManager.instance(context).requestSync(Repository.Type.SOCIAL_GROUPS);
    }

    public static void onTourPublished(Context applicationContext, WeakReference<OoiDetailsFragment> ref, Tour tour) {
        // Images are published only when the returned tour lacks a first-published timestamp,
        // which includes a missing meta or timestamp. A tour that already carries that timestamp
        // leaves its images as they are.
        if (tour.getMeta() == null
            || tour.getMeta().getTimestamp() == null
            || tour.getMeta().getTimestamp().getFirstPublishedAt() == null) {
            publishImages(applicationContext, tour);
        }

        final BaseFragment fragment = ref.get();

        if (fragment != null) {
            fragment.getDelegate().popBackStack();
            fragment.getDelegate().popBackStack();
        }

        RepositoryManager.instance(applicationContext)
            .requestSync(Repository.Type.ROUTES);
    }

    // Publishes all not yet published images of the given ooi.
    public static boolean publishImages(Context context, OoiDetailed ooiDetailed) {
        // Sends one update for each image that has meta and whose workflow is not PUBLISHED;
        // images without meta are skipped. Returns true once at least one request was sent, not
        // when it succeeded, since the requests run asynchronously with no listener.
        boolean updated = false;
        for (Image image : ooiDetailed.getImages() != null ? ooiDetailed.getImages() : Collections.<Image>emptyList()) {
            if (image.getMeta() != null) {
                Meta.WorkflowState workflow = image.getMeta().getWorkflow();
                Meta.WorkflowState state = Meta.WorkflowState.PUBLISHED;
                if (workflow != state) {
                    Meta.Builder builder = image.getMeta() != null ? image.getMeta().newBuilder() : Meta.builder();
                    BaseRequest<Image> request = RepositoryManager.instance(context).getImages()
                        .tryUpdate(image.newBuilder().meta(builder.workflow(state).build()).build());
                    if (request != null) {
                        request.async((ResultListener) null);
                        updated = true;
                    }
                }
            }
        }
        return updated;
    }

    public static void openUrl(BaseFragment fragment, String url) {
        // Prefers an external app through a view intent; when none is created, the URL opens in
        // the web view fragment.
        final Intent intent = IntentFactory.createViewIntent(fragment.getContext(), url);

        if (intent != null) {
            fragment.startActivity(intent);
        } else {
            fragment.getDelegate().showFragment(WebViewFragment2.createInstance(url), null);
        }
    }

    public final boolean isPremiumAccess(final OoiDetailed ooiDetailed) {
        // A missing meta or missing premium info counts as access, so only an explicit premium
        // object denying user access blocks. Example: meta with a premium whose isUserAccess is
        // false returns false.
        return ooiDetailed.getMeta() == null
            || ooiDetailed.getMeta().getPremium() == null
            || ooiDetailed.getMeta().getPremium().isUserAccess();
    }

    public static boolean isPublished(final OoiDetailed ooiDetailed) {
        // A null item or null meta counts as unpublished.
        return ooiDetailed != null && ooiDetailed.getMeta() != null
            && ooiDetailed.getMeta().getWorkflow() == Meta.WorkflowState.PUBLISHED;
    }

    public final boolean hasMembershipLevel(final Context context) {
        final User user = UserProfileLoader.Companion.getInstance((Application) context.getApplicationContext()).getValue();

        // Either the personal or the business level must exceed 1. Example: level 1 with business
        // level 2 returns true; both at 1 return false.
        return user != null && user.getMembership() != null
            && (user.getMembership().getLevel() > 1 || user.getMembership().getBusinessLevel() > 1);
    }

    /**
     * Pro status comes from the membership object; a missing user or membership is not pro.
     */
    public final boolean isProUser(final Context context) {
        final User user = UserProfileLoader.Companion.getInstance((Application) context.getApplicationContext()).getValue();

        return user != null && user.getMembership() != null && user.getMembership().isProUser();
    }

    /**
     * Tests offline access through UserAccessGate rather than the membership pro flag; the
     * download checks use it.
     */
    public final boolean isProUserCheck(final Context context) {
        final User user = UserProfileLoader.Companion.getInstance((Application) context.getApplicationContext()).getValue();

        return user != null && UserAccessGate.hasOfflineAccess(user);
    }

    /**
     * Logged in means the profile loader holds a non-null user.
     */
    public final boolean isLoggedIn(final Context context) {
        final User user = UserProfileLoader.Companion.getInstance((Application) context.getApplicationContext()).getValue();

        return user != null;
    }

    /**
     * Syncs only on success with a network available; onUnfollowDone applies the same rule.
     */
    public static void onFollowDone(Context context, RepositoryManager repositoryManager, JavaResult<?> r) {
        if (r.isSuccess() && ConnectivityHelper.isNetworkAvailable(context)) {
            repositoryManager.requestSync(Repository.Type.SOCIAL_FOLLOWING);
        }
    }

    public static void onUnfollowDone(Context context, RepositoryManager repositoryManager, JavaResult<?> r) {
        if (r.isSuccess() && ConnectivityHelper.isNetworkAvailable(context)) {
            repositoryManager.requestSync(Repository.Type.SOCIAL_FOLLOWING);
        }
    }

    /**
     * A null flag counts as no user and opens login; the method returns null as its Unit result.
     */
    public static Unit onConditionConfirmed(OoiDetailsFragment ooiDetailsFragment, OoiDetailed ooiDetailed, Boolean isUser) {
        if (isUser != null && isUser) {
            ooiDetailsFragment.getDelegate()
                .showFragment(EditConditionModuleFragment.newInstance(null, ooiDetailed.getId()),
                    null);
        } else {
            Navigator.showLogin(ooiDetailsFragment);
        }
        return null;
    }

    public static Unit handleOfflineDownload(OoiDetailsFragment ooiDetailsFragment, Context context, OoiDetailed ooiDetailed,
                                             List<androidx.core.util.Pair<View, String>> elementPairs, Boolean isOfflineAllowed) {

        // When offline use is not allowed, the user is sent to the SAVE_OFFLINE target unless both
        // destination_app__enabled and offline__enabled are on; in that case the flow continues as
        // if allowed.
        if (!isOfflineAllowed) {
            if (!ooiDetailsFragment.getResources().getBoolean(R.bool.destination_app__enabled)
                || !ooiDetailsFragment.getResources().getBoolean(R.bool.offline__enabled)) {

                Navigator.open(ooiDetailsFragment, new ActionRequest.Config(Navigator.NavigationTarget.SAVE_OFFLINE));
                return null;
            }
        }

        // An existing download leads to a removal dialog tagged remove_download. Otherwise a new
        // download needs a network and no running SaveOfflineService.
        if (OfflineMapsLiveData.isDownloaded(context, ooiDetailed.getId())) {
            ooiDetailsFragment.showDialog(AlertDialogFragment.builder()
                    .setTitle(ooiDetailsFragment.getString(R.string.save_offline_popup_title))
                    .setMessage(ooiDetailsFragment.getString(R.string.save_offline_popup_remove_message))
                    .setNegativeButton(ooiDetailsFragment.getString(R.string.cancel))
                    .setPositiveButton(ooiDetailsFragment.getString(R.string.ok))
                    .setTags(CollectionUtils.wrap("remove_download"))
                    .build(),
                REQUEST_DOWNLOAD.name());
        } else {
            if (ConnectivityHelper.isNetworkAvailable(context)) {
                if (!SaveOfflineService.isRunning()) {
                    // The map interaction is requested asynchronously; startDownloadWithPrompt
                    // runs once it is delivered.
                    ooiDetailsFragment.getMapController()
                        .requestMapResult(mapBox -> startDownloadWithPrompt(ooiDetailed, ooiDetailsFragment, context, elementPairs, mapBox));
                } else {
                    Toast alertToast = Toast.makeText(
                        context,
                        R.string.download_in_progress,
                        Toast.LENGTH_SHORT
                    );
                    alertToast.show();
                }
            } else {
                Toast internetToast = Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT);
                // The offline toast sits at the bottom centre, raised by 80 dp converted to
                // pixels.
                internetToast.setGravity(
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                    0,
                    DimensionUtils.dpToPixelSize(context, 80.0f)
                );
                internetToast.show();
            }
        }
        return null;
    }

    public static void startDownloadWithPrompt(OoiDetailed ooiDetailed, OoiDetailsFragment ooiDetailsFragment, Context context,
                                               List<androidx.core.util.Pair<View, String>> elementPairs, MapBoxFragment.MapInteraction mapBox) {
        // Without offline map support only a toast appears. A prompt appears when there is more
        // than one image, or when a facility has more than one document. Otherwise the download
        // starts with images through DOWNLOAD. Example: a POI with one image downloads straight
        // away; one with three images shows the dialog.
        if (mapBox.isOfflineDownloadAvailable()) {
            if (ooiDetailed.getImages() != null && ooiDetailed.getImages().size() > 1
                || (ooiDetailed.getType() == OoiType.FACILITY && ((Facility) ooiDetailed).getDocuments().size() > 1)) {
                // The message shows the current map style name, falling back to the unknown
                // string; the checkbox text shows the image count and starts checked.
                String ooiTitle = ooiDetailsFragment.getString(R.string.unknown);

                if (mapBox.getMapStyle() != null && mapBox.getMapStyle().getName() != null) {
                    ooiTitle = mapBox.getMapStyle().getName();
                }

                ooiDetailsFragment.showDialog(
                    AlertDialogFragment.builder()
                        .setTitle(ooiDetailsFragment.getString(R.string.download))
                        .setMessage(ResourceTextBuilder.createWithResource(context, R.string.save_offline_popup_add_message_value).withValue(ooiTitle).getText())
                        .setCheckboxVisible(true)
                        .setCheckboxText(ResourceTextBuilder.createWithResource(context, R.string.save_offline_popup_checkbox_message)
                            .withValue(String.valueOf(ooiDetailed.getImages() != null ? ooiDetailed.getImages().size() : 0)).getText())
                        .setCheckboxChecked(true)
                        .setPositiveButton(ooiDetailsFragment.getString(R.string.download))
                        .setNegativeButton(ooiDetailsFragment.getString(R.string.cancel))
                        .setTags(CollectionUtils.wrap("start_download"))
                        .build(),
                    REQUEST_DOWNLOAD.name());
            } else {
                // Re-enters execute, which repeats the fragment state checks before starting the
                // service.
                DOWNLOAD.execute(ooiDetailsFragment, ooiDetailed, elementPairs);
            }
        } else {
            Toast offlineToast = Toast.makeText(
                context,
                context.getString(R.string.map_download_aerial_not_available),
                Toast.LENGTH_SHORT
            );
            offlineToast.show();
        }
    }

    public static Unit exportGpxConfirmed(OoiDetailsFragment ooiDetailsFragment, OoiDetailed ooiDetailed, Boolean isUser) {
        // Logged-out users go to login; others get the export task dialog tagged
        // EXPORT_GPX.name().
        if (!isUser) {
            Navigator.showLogin(ooiDetailsFragment);
        } else {
            ooiDetailsFragment.showDialog(GpxExportTask.newInstance(ooiDetailed), EXPORT_GPX.name());
        }

        return null;
    }

    public static Unit startFlight3D(OoiDetailsFragment ooiDetailsFragment, OoiDetailed ooiDetailed, Boolean isMember) {
        // Members open the web flight view; others are navigated to the FLIGHT_3D target.
        if (isMember) {
            ooiDetailsFragment.getDelegate().showFragment(OoiWebFragment.newInstance(ooiDetailed.getId(), ooiDetailed.getTitle()), null);
        } else {
            Navigator.open(ooiDetailsFragment, new ActionRequest.Config(Navigator.NavigationTarget.FLIGHT_3D));
        }
        return null;
    }

    public static Unit startMap3DMode(OoiDetailsFragment ooiDetailsFragment, OoiDetailed ooiDetailed, Boolean isMember) {
        // Members open the 3D map; others are navigated to the MAP_3D_MODE target.
        if (isMember) {
            ooiDetailsFragment.getDelegate().showFragment(MapFragment2.newInstanceForOoi(ooiDetailed.getId(), ooiDetailed.getTitle()), null);
        } else {
            Navigator.open(ooiDetailsFragment, new ActionRequest.Config(Navigator.NavigationTarget.MAP_3D_MODE));
        }
        return null;
    }

    public final void addToMyMap(OoiDetailsFragment ooiDetailsFragment, OoiDetailed ooiDetailed, Context context, RepositoryManager repositoryManager,
                                 Basket basket) {
        // Runs after the basket update. The fragment learns of the new basket with a one-element
        // id set, supported types are also added to the my map repository, and baskets and my map
        // sync together.
        ooiDetailsFragment.onBasketItemsChanged(null, basket, new HashSet<String>() {{
            add(ooiDetailed.getId());
        }});

        if (AsyncDataViewModel.Companion.getSupportedTypes().contains(ooiDetailed.getType())) {
            RepositoryManager.instance(context)
                .getMyMap()
                .addOoi(ooiDetailed)
                .async(OoiAction::onMyMapAdded);
        }

        repositoryManager.requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
    }

    public static void requestTeamActivitiesSync(Context context, OoiDetailsFragment ooiDetailsFragment, Unit ignored) {
        // Syncs TEAM_ACTIVITIES and leaves the screen, ignoring the result value.
        RepositoryManager.instance(context).requestSync(Repository.Type.TEAM_ACTIVITIES);
        ooiDetailsFragment.handleNavigationBack();
    }

    public static void onChallengeLeft(OoiDetailed challenge, Context context, OoiDetailsFragment ooiDetailsFragment, JavaResult<Unit> r) {
        // Only a successful leave records analytics with the challenge's id field, syncs
        // CHALLENGES and navigates back.
        if (r.isSuccess()) {
            Analytics2.trackChallengeLeave(((Challenge) challenge).get("id").toString(), challenge.getTitle());
            RepositoryManager.instance(context).requestSync(Repository.Type.CHALLENGES);
            ooiDetailsFragment.handleNavigationBack();
        }
    }

    public static void removeFromMyMap(OoiDetailsFragment ooiDetailsFragment, OoiDetailed ooiDetailed, Context context, RepositoryManager repositoryManager,
                                       Basket basket) {
        // Mirror of addToMyMap for removal, with the same supported-type test and the same sync.
        ooiDetailsFragment.onBasketItemsChanged(null, basket, CollectionUtils.wrapInSet(ooiDetailed.getId()));

        if (AsyncDataViewModel.Companion.getSupportedTypes().contains(ooiDetailed.getType())) {
            RepositoryManager.instance(context)
                .getMyMap()
                .removeOoi(ooiDetailed)
                .async(OoiAction::onMyMapRemoved);
        }

        repositoryManager.requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
    }

    /**
     * These empty completion callbacks let the my map requests run without handling their results.
     */
    public static void onMyMapRemoved(Unit unit) {
    }

    public static void onMyMapAdded(Unit unit) {
    }

    public final Unit openNewReviewOrQuestion(OoiDetailsFragment ooiDetailsFragment, OoiDetailed ooiDetailed, Boolean isUser) {
        // The type follows this constant: NEW_REVIEW writes a review, anything else a question,
        // and analytics records comment or question to match. A null or false flag leads to login.
        if (isUser != null && isUser) {
            ReviewEditorNavigator.Type type = (this == NEW_REVIEW) ? ReviewEditorNavigator.Type.REVIEW : ReviewEditorNavigator.Type.QUESTION;
            ooiDetailsFragment.getDelegate().showFragment(ReviewEditorNavigator.create(null, type, OoiExtensionsKt.toRelatedOoi(ooiDetailed.asSnippet())), null);
            Analytics2.trackOoiAction(type == ReviewEditorNavigator.Type.REVIEW ? "comment" : "question", ooiDetailed.getType());
        } else {
            Navigator.showLogin(ooiDetailsFragment);
        }

        return null;
    }

    public final Unit startTrackRecorderAfterLogin(OoiDetailsFragment ooiDetailsFragment, OoiDetailed ooiDetailed, Context context, String tag, Boolean isUser) {
        // Logged-out users of START_NAVIGATION are sent to the navigation tutorial page with a
        // login action; those of USE_AS_TEMPLATE get the plain login.
        if (!isUser) {
            if (this == START_NAVIGATION) {
                Navigator.open(ooiDetailsFragment,
                    new ActionRequest.Config(Navigator.NavigationTarget.NAVIGATION_TUTORIAL_PAGE_3,
                        ActionRequest.Action.LOGIN));
            } else {
                Navigator.showLogin(ooiDetailsFragment);
            }
        } else {
            // Logged-in users wait for the map interaction before the recorder starts.
            ooiDetailsFragment.getMapController()
                .requestMapResult(mapBox -> startTrackRecorder(ooiDetailed, context, tag, ooiDetailsFragment, mapBox));
        }

        return null;
    }

    public final void startTrackRecorder(OoiDetailed ooiDetailed, Context context, String tag, OoiDetailsFragment ooiDetailsFragment,
                                         MapBoxFragment.MapInteraction mapBox) {
        // The map first fits the item's bounds; the recorder is then created for this item in
        // navigation or template mode, with the tag passed through.
        mapBox.setBounds(BoundsCalculator.boundsOfSnippet(ooiDetailed.asSnippet()));

        TrackTemplates.RecorderMode recorderMode = this == START_NAVIGATION
            ? TrackTemplates.RecorderMode.NAVIGATION
            : TrackTemplates.RecorderMode.TEMPLATE;
        TrackRecorderFragment2 trackRecorderFragment = TrackRecorderFragment2.createTemplateInstance(
            context,
            recorderMode,
            ooiDetailed.getId(),
            tag,
            false,
            true);

        // The fragment arguments travel in an intent, so switching to the recorder tab can carry
        // them; if switchToTab returns false, the fragment is shown directly.
        Intent intent = new Intent();
        if (trackRecorderFragment.getArguments() != null) {
            intent.putExtras(trackRecorderFragment.getArguments());
        }

        // Prefer the track recorder tab, otherwise open the fragment directly.
        if (!ooiDetailsFragment.getDelegate().switchToTab(NavigationTab.TRACK_RECORDER, intent)) {
            ooiDetailsFragment.getDelegate().showFragment(trackRecorderFragment, null);
        }

        final String actionType;
        if (recorderMode == TrackTemplates.RecorderMode.NAVIGATION) {
            actionType = "navigate";
        } else {
            actionType = "template";
        }
        // Analytics records navigate or template after the screen change.
        Analytics2.trackOoiAction(actionType, ooiDetailed.getType());
    }

    public final Unit toggleOnMyMap(Context context, OoiDetailed ooiDetailed, OoiDetailsFragment ooiDetailsFragment, Boolean isLoggedIn) {
        // Non-users go to the MY_MAP target. For users, whether the item is already in the my map
        // basket decides between adding and removing. The screen state is set before the request,
        // so the UI shows the choice at once, and the matching completion updates the fragment and
        // syncs.
        if (isLoggedIn) {
            final RepositoryManager repositoryManager = RepositoryManager.instance(context);
            final BasketsRepository basketsRepository = repositoryManager.getBaskets();
            final BasketsRepository.BasketId myMapId = BasketsRepository.BasketId.MY_MAP;

            if (!basketsRepository.isContainedIn(myMapId.getLocalId(), ooiDetailed.getId())) {
                // Add to my map.
                ooiDetailsFragment.setMyMapState(true);
                repositoryManager.getBaskets().updateItems(myMapId.getLocalId(), BasketsRepository.Utils.BasketOp.ADD, ooiDetailed.getId())
                    .async(basket -> addToMyMap(ooiDetailsFragment, ooiDetailed, context, repositoryManager, basket));
            } else {
                // Remove from my map.
                ooiDetailsFragment.setMyMapState(false);
                repositoryManager.getBaskets().updateItems(myMapId.getLocalId(), BasketsRepository.Utils.BasketOp.REMOVE, ooiDetailed.getId())
                    .async(basket -> removeFromMyMap(ooiDetailsFragment, ooiDetailed, context, repositoryManager, basket));
            }
        } else {
            Navigator.open(ooiDetailsFragment, new ActionRequest.Config(Navigator.NavigationTarget.MY_MAP));
        }

        return null;
    }

    public static Unit toggleStarredBasket(Context context, OoiDetailed ooiDetailed, OoiDetailsFragment ooiDetailsFragment, Boolean isLoggedIn) {
        // Logged-out users go to login. Users toggle the star based on the repository's current
        // state, and both directions use the same result listener.
        if (isLoggedIn) {
            final StarredBasketsRepository starRepository = RepositoryManager.instance(context).getStarredBaskets();

            if (starRepository.isStarred((Basket) ooiDetailed)) {
                JavaResult.from(RepositoryManager.instance(context).getStarredBaskets().unstar((Basket) ooiDetailed))
                    .async(createStarResultListener(ooiDetailsFragment, ooiDetailed));
            } else {
                JavaResult.from(RepositoryManager.instance(context).getStarredBaskets().star((Basket) ooiDetailed))
                    .async(createStarResultListener(ooiDetailsFragment, ooiDetailed));
            }
        } else {
            Navigator.showLogin(ooiDetailsFragment);
        }

        return null;
    }

    public static ResultListener<JavaResult<Unit>> createStarResultListener(OoiDetailsFragment ooiDetailsFragment, OoiDetailed ooiDetailed) {
        // Null without a context; the listener holds the fragment weakly.
        Context context = ooiDetailsFragment.getContext();

        if (context == null) {
            return null;
        }

        final Context applicationContext = context.getApplicationContext();
        WeakReference<OoiDetailsFragment> ref = new WeakReference<>(ooiDetailsFragment);
        return jr -> onStarredBasketChanged(ref, ooiDetailed, applicationContext, jr);
    }

    public static void onStarredBasketChanged(WeakReference<OoiDetailsFragment> ref, OoiDetailed ooiDetailed, Context applicationContext,
                                              JavaResult<Unit> jr) {
        // On success the fragment, if still present, is told about the changed item and
        // STARRED_BASKETS syncs; a failure changes nothing.
        if (jr.isSuccess()) {
            OoiDetailsFragment fragment = ref.get();
            if (fragment != null) {
                fragment.onChanged(ooiDetailed);
            }

            RepositoryManager.instance(applicationContext).requestSync(Repository.Type.STARRED_BASKETS);
        }
    }

    public static Unit createFlightVideo(Context context, OoiDetailsFragment ooiDetailsFragment, OoiDetailed ooiDetailed, Boolean isProUser) {
        // Non-pro users see a paywall. For pro users, while the flight_3d_video_creation dialog
        // setting allows it, the feature navigation opens with the dialog tag; otherwise the video
        // fragment opens directly.
        if (isProUser) {
            DialogSettings dialogSettings = new DialogSettings(context);

            if (dialogSettings.isDialogAllowed("flight_3d_video_creation")) {
                Navigator.NavigationTarget destination = Navigator.NavigationTarget.FLIGHT_3D_VIDEOS;
                ActionRequest.Action action = ActionRequest.Action.OPEN_FEATURE;
                Navigator.openWithTag(ooiDetailsFragment, new ActionRequest.Config(destination, action), "dialog_flight_3d_video_creation");
            } else {
                ooiDetailsFragment.getDelegate()
                    .showFragment(FlightVideoFragment.createVideoFragment(ooiDetailed.getId(), ooiDetailed.getType()), null);
            }
        } else {
            ooiDetailsFragment.showDialog(PaywallDialogFragment.newInstance(null, false, false, true), null);
        }

        return null;
    }

    public static Unit claimTaskResponsibility(OoiDetailed ooiDetailed, Context context, OoiDetailsFragment ooiDetailsFragment, User user) {
        // The isAvailable conditions are tested again with the user from the observer. The user is
        // appended to the list the task returned, and the task is rebuilt with it; on completion
        // TASKS sync.
        Task task = ooiDetailed.getType() == OoiType.TASK ? (Task) ooiDetailed : null;

        if (task != null
            && user != null
            && user.isFacilityResponsible()
            && !RepositoryManager.instance(context).utils().isContainedIn(user, task.getAssignees())) {

            // Add logged in user as assignee.
            final List<UserSnippet> taskList = task.getAssignees();
            taskList.add(user);

            // Update task and sync to get changes.
            BaseRequest<Task> request = RepositoryManager.instance(context)
                .getTasks()
                .tryUpdate(task.newBuilder().assignees(taskList).build());

            if (request != null) {
                request.async(createTaskUpdateListener(ooiDetailsFragment));
            }
        }

        return null;
    }

    public static Unit claimFacilityResponsibility(OoiDetailed ooiDetailed, Context context, OoiDetailsFragment ooiDetailsFragment, User user) {
        // Facility counterpart of claimTaskResponsibility: appends the user to the responsible
        // persons and syncs FACILITIES on completion.
        Facility facility = ooiDetailed.getType() == OoiType.FACILITY ? (Facility) ooiDetailed : null;

        if (facility != null
            && user != null
            && user.isFacilityResponsible()
            && !RepositoryManager.instance(context).utils().isContainedIn(user, facility.getResponsiblePersons())) {

            // Add logged in user as responsible.
            final List<UserSnippet> responsiblePersons = facility.getResponsiblePersons();
            responsiblePersons.add(user);

            // Update facility and sync to get changes.
            BaseRequest<Facility> request = RepositoryManager.instance(context)
                .getFacilities()
                .tryUpdate(facility.newBuilder().responsiblePersons(responsiblePersons).build());

            if (request != null) {
                request.async(createFacilityUpdateListener(ooiDetailsFragment));
            }
        }

        return null;
    }

    public static Unit openBookmarkDialog(OoiDetailsFragment ooiDetailsFragment, OoiDetailed ooiDetailed, Boolean isUserLoggedIn) {
        // Users get the basket bookmark dialog for this item's id, tagged BOOKMARK.name(); others
        // go to login.
        if (isUserLoggedIn) {
            ooiDetailsFragment.showDialog(BasketBookmarkDialog.newInstanceFromIds(ooiDetailed.getId()), BOOKMARK.name());
        } else {
            Navigator.showLogin(ooiDetailsFragment);
        }
        return null;
    }
}
