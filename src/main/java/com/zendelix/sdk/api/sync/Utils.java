package com.zendelix.sdk.api.sync;

import android.content.Context;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.share.ShareableObject;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import app.resids.StringResources;

/**
 * Helpers for sync code; static members need no OAX, instance members reach repositories through
 * the held OAX's context.
 */
public class Utils {

    private final OAX mOA;

    public Utils(OAX oa) {
        this.mOA = oa;
    }

    public static final int MINIMUM_DISTANCE_FOR_ONE_WAY_TOUR = 1000;

    public static final int MAXIMUM_DISTANCE_FOR_ROUND_TRIP_TOUR = 150;

    /**
     * Precondition: ooi is a TOUR or a TRACK; any other type fails the cast to Track with a
     * ClassCastException.
     */
    public static TourPath extractTourPath(OoiDetailed ooi) {
        TourPath path = ooi.getType() == OoiType.TOUR
                ? ((Tour) ooi).getPath()
                : ((Track) ooi).getPath();
        return path;
    }

    /**
     * Returns at most one tag, and an empty list for other types, a null path, fewer than two
     * points or a missing summary.
     */
    public static List<Tag> generateTagsFor(Context context, OoiDetailed ooi) {
        List<Tag> tags = new ArrayList<>();
        if (ooi.getType() == OoiType.TOUR || ooi.getType() == OoiType.TRACK) {
            TourPath path = extractTourPath(ooi);
            if (path == null) {
                return tags;
            }

            List<ApiLocation> locations = path.asGeoJson().joinedCoordinates();
            if (locations.size() >= 2) {
                // Checked only after the two-point test, so a path with missing meta and fewer
                // than two points still returns empty here.
                if (path.getMeta() == null || path.getMeta().getSummary() == null) {
                    return tags;
                }
                // Straight-line gap between first and last point, in metres as Android's
                // distanceTo reports it.
                float distance = locations.get(0).distanceTo(locations.get(locations.size() - 1));
                // Loop needs ends closer than 150 and a length over 300; e.g. ends 100 apart with
                // length 5000 gives loopTour, with length 200 gives no tag.
                if (distance < MAXIMUM_DISTANCE_FOR_ROUND_TRIP_TOUR
                        && path.getMeta().getSummary().getLength() > 300.0) {
                    tags.add(Tag.builder().name("loopTour").title(context.getString(StringResources.loopTourTitle)).build());
                } else if (distance > MINIMUM_DISTANCE_FOR_ONE_WAY_TOUR) {
                    tags.add(Tag.builder().name("oneWayTour").title(context.getString(StringResources.oneWayTourTitle)).build());
                }
            }
        }
        return tags;
    }

    /**
     * Null-tolerant wrapper; a null snippet yields null instead of reaching the extension call.
     */
    public static String getBackendId(OoiSnippet ooi) {
        return ooi != null ? SyncExtensionsKt.getBackendId(ooi) : null;
    }

    /**
     * A null backend id never matches, even when the local id equals id.
     */
    public boolean checkObjectIdMatches(IdObject object, String id) {
        String backendId = SyncExtensionsKt.getBackendId(object);
        String localId = SyncExtensionsKt.getLocalId(object);
        return backendId != null && id != null && (id.equals(backendId) || id.equals(localId));
    }

    /**
     * Runs tracks, then routes, then plans in sequence, each marking everything allowed to sync
     * except the given ids.
     */
    public BaseRequest<Unit> cleanupPendingSyncData(String... expectIds) {
        RepositoryManager repositoryManager = RepositoryManager.instance(mOA.getContext());
        ChainedRequest<Unit, Unit> tracksAndRoutesRequest = new ChainedRequest<Unit, Unit>(repositoryManager.getTracks().setAllAllowedToSyncExcept(expectIds)) {

            @Override
            public BaseRequest<Unit> with(Unit unit) {
                return repositoryManager.getRoutes().setAllAllowedToSyncExcept(expectIds);
            }

        };
        return new ChainedRequest<Unit, Unit>(tracksAndRoutesRequest) {

            @Override
            public BaseRequest<Unit> with(Unit unit) {
                return repositoryManager.getPlans().setAllAllowedToSyncExcept(expectIds);
            }
        };
    }

    /**
     * Returns the first element whose id equals the object's backend or local id; null when
     * object, backend id or list is null, or the list is empty.
     */
    public <T extends IdObject> T getObjectByIdIfContained(IdObject object, List<T> objects) {
        if (object == null) {
            return null;
        }
        String backendId = SyncExtensionsKt.getBackendId(object);
        String localId = SyncExtensionsKt.getLocalId(object);
        if (backendId == null || objects == null || objects.isEmpty()) {
            return null;
        }
        for (T o : objects) {
            // Element ids must be non-null, or equals throws a NullPointerException.
            if (o.getId().equals(backendId) || o.getId().equals(localId)) {
                return o;
            }
        }
        return null;
    }

    public boolean hasEmptyAuthor(OoiDetailed ooiDetailed) {
        // A null object, meta or author counts as empty.
        Author author = ooiDetailed != null && ooiDetailed.getMeta() != null ? ooiDetailed.getMeta().getAuthor() : null;
        String authorId = author == null ? null : author.getId();
        return authorId == null || authorId.isEmpty();
    }

    /**
     * Returns {@code true} if the given {@link OoiDetailed} is contained in the provided list of
     * {@link IdObject}s.
     */
    public boolean isContainedIn(OoiDetailed ooiDetailed, List<? extends IdObject> idObjects) {
        boolean contained = false;
        if (ooiDetailed != null && idObjects != null && !idObjects.isEmpty()) {
            String backendId = SyncExtensionsKt.getBackendId(ooiDetailed);
            String localId = SyncExtensionsKt.getLocalId(ooiDetailed);
            Set<String> idSet = CollectionUtils.asIdSet(idObjects);
            // && binds tighter than ||, so either a backend-id hit or a local-id hit is enough.
            contained = backendId != null && idSet.contains(backendId) || localId != null && idSet.contains(localId);
        }
        return contained;
    }

    /**
     * Checks whether the given {@link Repository.Type} belongs to the own repositories.
     *
     * @return {@code true} if and only if the given {@link Repository.Type} belongs to the own repositories.
     */
    public boolean isOwnContentRepositoryType(Repository.Type type) {
        if (type == null) {
            return false;
        }
        switch (type) {
            case POIS:
            case FACILITIES:
            case TRACKS:
            case GASTRONOMIES:
            case CONDITIONS:
            case BASKETS:
            case PLANS:
            case TASKS:
            case ROUTES:
            case IMAGES:
            case COMMENTS:
            case USER_PROFILE:
            case SOCIAL_GROUPS:
            case TEAM_ACTIVITIES:
                return true;
            default:
                return false;
        }
    }

    /**
     * Determines whether that SDK handles the given {@link OoiSnippet}.<br>
     * <br>
     * This is the case when the id of the {@link OoiSnippet} denotes an own repository type or the
     * {@link OoiSnippet} is in one of the own repositories.
     *
     * @param ooi the {@link OoiSnippet} to check
     * @return true if and only if the given {@link OoiSnippet} is handled by the SDK.
     */
    public boolean isOwnedContent(OoiSnippet ooi) {
        // Precondition: ooi is non-null; fromId is checked first, so a recognised type skips every
        // repository lookup.
        Repository.Type type = Repository.Type.fromId(ooi.getId());
        if (isOwnContentRepositoryType(type)) {
            return true;
        }
        RepositoryManager repositoryManager = RepositoryManager.instance(mOA.getContext());
        String backendId = SyncExtensionsKt.getBackendId(ooi);
        // Team activities are in the type list but not checked here.
        return repositoryManager.getBaskets().hasId(backendId) || repositoryManager.getComments().hasId(backendId)
                || repositoryManager.getConditions().hasId(backendId) || repositoryManager.getGastronomies().hasId(backendId)
                || repositoryManager.getFacilities().hasId(backendId) || repositoryManager.getImages().hasId(backendId)
                || repositoryManager.getPois().hasId(backendId) || repositoryManager.getTasks().hasId(backendId)
                || repositoryManager.getRoutes().hasId(backendId) || repositoryManager.getPlans().hasId(backendId)
                || repositoryManager.getTracks().hasId(backendId) || repositoryManager.getUserProfile().hasId(backendId)
                || repositoryManager.getSocialGroups().hasId(backendId);
    }

    /**
     * Determines whether the given {@link OoiDetailed} may be shared.
     *
     * @param ooi the {@link OoiDetailed} to check
     * @return true if and only if the given {@link OoiDetailed} is allowed to be shared
     */
    public boolean isShareable(OoiDetailed ooi) {
        // Unsynced content cannot be shared because it has no backend id yet; facilities are never
        // shareable. A null ooi throws on getType.
        return !isUnsyncedContent(ooi) && ooi.getType() != OoiType.FACILITY;
    }

    /**
     * Determines whether the given {@link OoiDetailed} is a local datastructure that was created on the device and
     * not synced to OA backend yet.
     *
     * @return {@code true} if and only if the given {@link OoiDetailed} is a local datastructure that was created on
     *         the device and not synced to OA backend yet.
     */
    public boolean isUnsyncedContent(OoiDetailed ooi) {
        // isOwnedContent runs last, so the repository lookups happen only for local ids.
        return ooi != null && SyncUtils.isLocalId(SyncExtensionsKt.getBackendId(ooi)) && isOwnedContent(ooi);
    }

    /**
     * Loads the sharing link for the object with the given local id, after mapping it to its backend id.
     */
    public BaseRequest<ShareableObject> loadSharingLink(String localId) {
        // Mapping fails or yields null unless exactly one backend id comes back; that value is
        // passed on to the link request.
        BaseRequest<String> listBaseRequest = mOA.util().block(() -> {
            List<String> ids = RepositoryManager.instance(mOA.getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localId));
            return ids != null && ids.size() == 1 ? ids.get(0) : null;
        });
        return new ChainedRequest<String, ShareableObject>(listBaseRequest) {

            @Override
            public BaseRequest<ShareableObject> with(String id) {
                return mOA.communityX().share().link(id);
            }
        };
    }
}
