/*
 * Answers questions about a detailed ooi by running small action objects over it: which related
 * ids it lists, which images it has, its booking link, homepage and notification distance, and
 * whether it has contact info or details. Each public static method builds a fresh action, passes
 * it to ooi.apply, and then reads what that action's handle overloads stored: an id list, a string
 * pair, a double or a boolean. Every action extends BaseOoiDetailedAction, whose handle overloads
 * do nothing. So an action reacts only to the ooi types it overrides and keeps its default state
 * for all other types. The two image methods use no action and filter ooi.getImages() by relation
 * directly.
 */
package app.action2;

import android.net.Uri;

import androidx.core.util.Pair;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Booking;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.RelatedPoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.MountainLift;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Product;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SkiRun;
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.extensions.StringExtensionsKt;

import java.util.ArrayList;
import java.util.List;

/**
 * The entry points hold no state of their own. Each call gets its own action instance, so calls
 * never share results.
 */
public class OoiIdExtractor {

    /**
     * Returns a list of accessibility report ids for the given {@link OoiDetailed}.
     */
    public static List<String> getAccessibilityReportIds(OoiDetailed ooi)
    {
        // A new collector per call matters because the handlers append with addAll, and a reused
        // instance would also return ids from earlier oois. For an ooi type the collector does not
        // override, only the base no-op handler exists, so the list stays empty.
        AccessibilityReportCollector accessibilityReportCollector = new AccessibilityReportCollector();
        ooi.apply(accessibilityReportCollector);
        return AccessibilityReportCollector.getIds( accessibilityReportCollector);
    }

    /**
     * Returns a list of access tour ids for the given {@link OoiDetailed}.
     */
    public static List<String> getAccessTourIds(OoiDetailed ooi)
    {
        AccessTourCollector accessTourCollector = new AccessTourCollector();
        ooi.apply(accessTourCollector);
        return AccessTourCollector.getIds( accessTourCollector);
    }

    /**
     * Returns a list of mapIds for the given {@link OoiDetailed}.
     */
    public static List<String> getMapIds(OoiDetailed ooi)
    {
        // Only Region and Tour contribute map ids; any other type yields an empty list.
        MapIdCollector mapIdCollector = new MapIdCollector();
        ooi.apply(mapIdCollector);
        return MapIdCollector.getIds( mapIdCollector);
    }

    /**
     * Returns a list of lodging ids for the given {@link OoiDetailed}.
     */
    public static List<String> getLodgingIds(OoiDetailed ooi)
    {
        // Only a SkiResort has lodgings collected here; every other type gives an empty list.
        LodgingIdCollector lodgingIdCollector = new LodgingIdCollector();
        ooi.apply(lodgingIdCollector);
        return LodgingIdCollector.getIds( lodgingIdCollector);
    }

    /**
     * Returns a list of recommendationsIds for the given {@link OoiDetailed}.
     */
    public static List<String> getRecommendationIds(OoiDetailed ooi)
    {
        // Unlike most collectors, this one tolerates a null recommendations list, which simply
        // adds nothing.
        RecommendationCollector recommendationCollector = new RecommendationCollector();
        ooi.apply(recommendationCollector);
        return RecommendationCollector.getIds( recommendationCollector);
    }

    /**
     * Returns a list of tour recommendation ids for the given {@link OoiDetailed}.
     */
    public static List<String> getTourRecommendationIds(OoiDetailed ooi)
    {
        // Poi, Gastronomy and Hut are the only types read; other oois give an empty list.
        TourRecommendationCollector tourRecommendationCollector = new TourRecommendationCollector();
        ooi.apply(tourRecommendationCollector);
        return TourRecommendationCollector.getIds( tourRecommendationCollector);
    }

    /**
     * Returns a list of stage tour ids for the given {@link OoiDetailed}.
     */
    public static List<String> getStageTourIds(OoiDetailed ooi)
    {
        // Only a Tour contributes, through its stage tour list.
        StageTourCollector stageTourCollector = new StageTourCollector();
        ooi.apply(stageTourCollector);
        return StageTourCollector.getIds( stageTourCollector);
    }

    /**
     * Returns a list of ids of the tours the given {@link OoiDetailed} is a stage of.
     */
    public static List<String> getStageTourParentIds(OoiDetailed ooi)
    {
        // Adds one entry per stage info of a Tour, in stage-info order, taken from that info's
        // partOf object.
        StageTourParentCollector stageTourParentCollector = new StageTourParentCollector();
        ooi.apply(stageTourParentCollector);
        return StageTourParentCollector.getIds( stageTourParentCollector);
    }

    /**
     * Returns the ids of the challenges the stages of the given {@link OoiDetailed} are part of.
     */
    public static List<String> getChallengeIds(OoiDetailed ooi)
    {
        // Reads the public ids field directly, because ChallengeIdCollector has no static getIds
        // accessor like the other collectors.
        ChallengeIdCollector challengeIdCollector = new ChallengeIdCollector();
        ooi.apply(challengeIdCollector);
        return challengeIdCollector.ids;
    }

    /**
     * Returns a list of the ids of all stages for the given {@link OoiDetailed}.
     */
    public static List<String> getAllStageIds(OoiDetailed ooi)
    {
        // The stages of every stage info are flattened into one list, so a stage listed in two
        // infos appears twice.
        StageIdCollector stageIdCollector = new StageIdCollector();
        ooi.apply(stageIdCollector);
        return StageIdCollector.getIds( stageIdCollector);
    }

    /**
     * Returns a list of literature ids for the given {@link OoiDetailed}.
     */
    public static List<String> getLiteratureIds(OoiDetailed ooi)
    {
        LiteratureIdCollector literatureIdCollector = new LiteratureIdCollector();
        ooi.apply(literatureIdCollector);
        return LiteratureIdCollector.getIds( literatureIdCollector);
    }

    /**
     * Returns a list of related ooi ids for the given {@link OoiDetailed}.
     */
    public static List<String> getOoiIds(OoiDetailed ooi)
    {
        // Related ooi ids come only from Condition, Event, Literature, Offer, SkiResort and Story.
        OoiIdCollector ooiIdCollector= new OoiIdCollector();
        ooi.apply(ooiIdCollector);
        return OoiIdCollector.getIds( ooiIdCollector);
    }

    /**
     * Returns a list of transit tour ids for the given {@link OoiDetailed}.
     */
    public static List<String> getTransitTourIds(OoiDetailed ooi)
    {
        // Only a Hut's transit tours are read.
        TransitTourCollector transitTourCollector= new TransitTourCollector();
        ooi.apply(transitTourCollector);
        return TransitTourCollector.getIds( transitTourCollector);
    }

    /**
     * Returns a list of protected area ids for the given {@link OoiDetailed}.
     */
    public static List<String> getProtectedAreaIds(OoiDetailed ooi)
    {
        // The regions of Tour, Track, Hut and SkiResort are filtered down to protected areas.
        ProtectedAreaCollector protectedAreaCollector= new ProtectedAreaCollector();
        ooi.apply(protectedAreaCollector);
        return ProtectedAreaCollector.getIds( protectedAreaCollector);
    }

    /**
     * Returns a list of rest stop ids for the given {@link OoiDetailed}.
     */
    public static List<String> getRestStopIds(OoiDetailed ooi)
    {
        // Tours filter their pois by the rest-stop relation, while ski resorts supply their rest
        // stops directly.
        RestStopCollector restStopCollector= new RestStopCollector();
        ooi.apply(restStopCollector);
        return RestStopCollector.getIds( restStopCollector);
    }

    /**
     * Returns a list of GalleryImages for the given {@link OoiDetailed}.
     */
    public static List<Image> getGalleryImages(OoiDetailed ooi)
    {
        // A new list is built on each call, so the caller owns it.
        List<Image> images = new ArrayList<>();
        // An ooi that is itself an Image counts as its own gallery: the result is a one-element
        // list holding that same object, and its relations are not checked.
        if (ooi.getType() == OoiType.IMAGE) {
            images.add((Image)ooi);
            return images;
        }
        // Otherwise each of the ooi's images is kept, in the given order, only if it carries the
        // gallery relation; when none match, the list is empty.
        for (Image image : ooi.getImages()) {
            if (image.hasRelation(ImageSnippet.Relation.IS_GALLERY)) {
                images.add(image);
            }
        }
        return images;
    }

    /**
     * Returns a list of ProfileImages for the given {@link OoiDetailed}.
     */
    public static List<Image> getProfileImages(OoiDetailed ooi)
    {
        List<Image> images = new ArrayList<>();
        // A null ooi yields an empty list.
        if (ooi != null)
        {
            for (Image image : ooi.getImages()) {
                if (image.hasRelation(ImageSnippet.Relation.IS_PROFILE)) {
                    images.add(image);
                }
                // This check is separate from the profile check above, so an image marked both
                // profile and background is added twice, once for each relation.
                if (image.hasRelation(ImageSnippet.Relation.IS_BACKGROUND)) {
                    images.add(image);
                }
            }
        }
        return images;
    }

    /**
     * Returns the booking url and its title, if the given {@link OoiDetailed} has a booking url.
     */
    public static Pair<String, String> getBookingPair(OoiDetailed ooi) {
        // Hut and Lodging read their first booking and Offer reads its booking url. Any other type
        // leaves both fields null, so the result is null.
        BookingFinder bookingFinder = new BookingFinder();
        ooi.apply(bookingFinder);
        return bookingFinder.getBookingPair();
    }

    /**
     * Returns the distance for push-notifications, if available.
     */
    public static double getNotificationDistance( OoiDetailed ooi) {
    // Types without a handler leave the field at its default. The caller therefore cannot tell a
    // missing distance from a stored 0.0.
    NotificationDistanceFinder notificationDistanceFinder = new NotificationDistanceFinder();
        ooi.apply(notificationDistanceFinder);
        return NotificationDistanceFinder.getDistance( notificationDistanceFinder);
    }

    /**
     * Returns the url to the homepage or only its host, if the given {@link OoiDetailed} has one.
     * <br>
     * <code>
     * getHomepage(ooi, false); // full homepage url
     * getHomepage(ooi, true); // host of the homepage url
     * </code>
     */
    public static String getHomepage(OoiDetailed ooi, boolean hostOnly) {
        // The finder returns null for a missing or empty homepage, and otherwise the url after
        // ensureHttpUrl.
        HomepageFinder homepageFinder = new HomepageFinder();
        ooi.apply(homepageFinder);
        String homepage = homepageFinder.getHomepage();

        // The host is extracted only when asked for and when a non-empty url exists. Otherwise
        // homepage is returned as is, null included.
        if (hostOnly && homepage != null && ! homepage.isEmpty()) {
            // When Uri finds no host in the string, the full url is kept rather than returning
            // null. For a url with scheme, host and path, only the host part is returned.
            String host = Uri.parse(homepage).getHost();
            if (host != null) {
                homepage = host;
            }
        }

        return homepage;
    }

    /**
     * Returns true, if the given {@link OoiDetailed} has any kind of contact information.
     */
    public static boolean hasContactInfo(OoiDetailed ooi) {
        // Types without a handler, such as Tour, report false.
        ContactInfoChecker contactInfoChecker = new ContactInfoChecker();
        ooi.apply(contactInfoChecker);
        return ContactInfoChecker.getHasContact( contactInfoChecker);
    }

    /**
     * Returns true, if the given {@link OoiDetailed} has any details to show.
     */
    public static boolean hasDetails(OoiDetailed ooi) {
        // SkiResort and Tour always count as having details; types with no handler count as having
        // none.
        DetailsChecker detailsChecker = new DetailsChecker();
        ooi.apply(detailsChecker);
        return DetailsChecker.getHasDetails( detailsChecker);
    }

    /**
     * Adds the ids of the related oois of six verbose types. A second apply on the same instance
     * appends to the list rather than replacing it.
     */
    public static class OoiIdCollector
        extends BaseOoiDetailedAction
    {
        /**
         * Public and final: the reference cannot change, but the list itself is mutable and is
         * handed out as is.
         */
        public final List<String> ids = new ArrayList<>();
        /**
         * Returns the live list, not a copy, so changes made by the caller show in the collector.
         */
        public static List<String> getIds(OoiIdCollector ooiIdCollector) {
            return ooiIdCollector.ids;
        }

        @Override
        public void handle(Condition condition) {
            ids.addAll(CollectionUtils.asIdList(condition.getOois()));
        }

        @Override
        public void handle(Event event) {
            ids.addAll(CollectionUtils.asIdList(event.getOois()));
        }

        @Override
        public void handle(Literature literature) {
            ids.addAll(CollectionUtils.asIdList(literature.getOois()));
        }

        @Override
        public void handle(Offer offer) {
            ids.addAll(CollectionUtils.asIdList(offer.getOois()));
        }

        @Override
        public void handle(SkiResort skiResort) {
            ids.addAll(CollectionUtils.asIdList(skiResort.getOois()));
        }


        @Override
        public void handle(Story story) {
            ids.addAll(CollectionUtils.asIdList(story.getOois()));
        }

    }

    /**
     * Collects ids from the tour recommendations of Poi, Gastronomy and Hut.
     */
    public static class TourRecommendationCollector
        extends BaseOoiDetailedAction
    {
        public final List<String> ids = new ArrayList<>();
        public static List<String> getIds(TourRecommendationCollector tourRecommendationCollector) {
            return tourRecommendationCollector.ids;
        }

        @Override
        public void handle(Poi poi) {
            ids.addAll(CollectionUtils.asIdList(poi.getTourRecommendations()));
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            ids.addAll(CollectionUtils.asIdList(gastronomy.getTourRecommendations()));
        }

        @Override
        public void handle(Hut hut) {
            ids.addAll(CollectionUtils.asIdList(hut.getTourRecommendations()));
        }
    }

    /**
     * Collects plain recommendation ids from Poi, Gastronomy, Hut, Facility and Lodging, all
     * routed through addIds.
     */
    public static class RecommendationCollector
        extends BaseOoiDetailedAction
    {
        public final List<String> ids = new ArrayList<>();
        public static List<String> getIds(RecommendationCollector recommendationCollector) {
            return recommendationCollector.ids;
        }

        /**
         * The null check keeps a missing recommendations list away from asIdList; an empty list
         * adds nothing either way.
         */
        public void addIds(List<IdObject> list) {
            if (list != null) {
                ids.addAll(CollectionUtils.asIdList(list));
            }
        }

        @Override
        public void handle(Poi poi) {
            addIds(poi.getRecommendations());
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            addIds(gastronomy.getRecommendations());
        }

        @Override
        public void handle(Hut hut) {
            addIds(hut.getRecommendations());
        }

        @Override
        public void handle(Facility facility) {
            addIds(facility.getRecommendations());
        }

        @Override
        public void handle(Lodging lodging) {
            addIds(lodging.getRecommendations());
        }
    }

    /**
     * Gathers the ids of a tour's stage tours; other types are ignored.
     */
    public static class StageTourCollector
        extends BaseOoiDetailedAction
    {
        public final List<String> ids = new ArrayList<>();

        public static List<String> getIds(StageTourCollector stageTourCollector) {
            return stageTourCollector.ids;
        }

        @Override
        public void handle(Tour tour) {
            ids.addAll(CollectionUtils.asIdList(tour.getStageTours()));
        }

    }


    /**
     * For a tour, gathers the object that each of its stage infos says it is part of.
     */
    public static class StageTourParentCollector
        extends BaseOoiDetailedAction
    {
        public final List<String> ids = new ArrayList<>();

        public static List<String> getIds(StageTourParentCollector stageTourParentCollector) {
            return stageTourParentCollector.ids;
        }

        @Override
        public void handle(Tour tour) {
            // The partOf objects are gathered first, so they can be turned into ids in one
            // asIdList call that keeps stage-info order.
            List<IdObject> idObjects = new ArrayList<>();
            // getStageTourInfo() is called on every pass, for both the size and the element. It
            // must return the same list each time for the indices to line up.
            for (int i = 0; i < tour.getStageTourInfo().size(); i++) {
                idObjects.add(tour.getStageTourInfo().get(i).partOf());
            }
            ids.addAll(CollectionUtils.asIdList(idObjects));
        }

    }

    /**
     * A stage info whose partOf is typed "challenge" names a challenge instead of a multitour.
     */
    public static class ChallengeIdCollector
        extends BaseOoiDetailedAction
    {
        /**
         * Filled in stage-info order with one id per challenge-typed partOf; duplicates are not
         * filtered.
         */
        public final List<String> ids = new ArrayList<>();

        @Override
        public void handle(Tour tour) {
            for (int i = 0; i < tour.getStageTourInfo().size(); i++) {
                // A null partOf is skipped by the check below, so a stage info without a parent
                // adds nothing.
                IdObject partOf = tour.getStageTourInfo().get(i).partOf();
                // Putting the literal first keeps a missing type from throwing. Example: three
                // infos whose partOf types are tour, challenge and none give exactly one id, from
                // the second info.
                if (partOf != null && "challenge".equals(partOf.get("type"))) {
                    ids.add(partOf.getId());
                }
            }
        }
    }

    /**
     * Gathers every stage id across all of a tour's stage infos.
     */
    public static class StageIdCollector
        extends BaseOoiDetailedAction
    {
        public final List<String> ids = new ArrayList<>();

        public static List<String> getIds(StageIdCollector stageIdCollector) {
            return stageIdCollector.ids;
        }

        @Override
        public void handle(Tour tour) {
            // Each info's getAllStages list is appended whole, so an info with two stages and one
            // with three give five ids.
            List<IdObject> idObjects = new ArrayList<>();
            for (int i = 0; i < tour.getStageTourInfo().size(); i++) {
                idObjects.addAll(tour.getStageTourInfo().get(i).getAllStages());
            }
            ids.addAll(CollectionUtils.asIdList(idObjects));
        }
    }

    /**
     * Literature ids come from Region and Tour.
     */
    public static class LiteratureIdCollector
        extends BaseOoiDetailedAction
    {
        public final List<String> ids = new ArrayList<>();
        public static List<String> getIds(LiteratureIdCollector literatureIdCollector) {
            return literatureIdCollector.ids;
        }

        @Override
        public void handle(Region region) {
            ids.addAll(CollectionUtils.asIdList(region.getLiterature()));
        }

        @Override
        public void handle(Tour tour) {
            ids.addAll(CollectionUtils.asIdList(tour.getLiterature()));
        }
    }

    /**
     * Map ids come from Region and Tour.
     */
    public static class MapIdCollector
        extends BaseOoiDetailedAction
    {
        public final List<String> ids = new ArrayList<>();
        public static List<String> getIds(MapIdCollector mapIdCollector) {
            return mapIdCollector.ids;
        }

        @Override
        public void handle(Region region) {
            ids.addAll(CollectionUtils.asIdList(region.getMaps()));
        }

        @Override
        public void handle(Tour tour) {
            ids.addAll(CollectionUtils.asIdList(tour.getMaps()));
        }
    }

    /**
     * Lodging ids come from SkiResort only.
     */
    public static class LodgingIdCollector
        extends BaseOoiDetailedAction
    {
        public final List<String> ids = new ArrayList<>();
        public static List<String> getIds(LodgingIdCollector lodgingIdCollector) {
            return lodgingIdCollector.ids;
        }

        @Override
        public void handle(SkiResort skiResort) {
            ids.addAll(CollectionUtils.asIdList(skiResort.getLodgings()));
        }
    }

    /**
     * Collects accessibility report ids from Poi, Gastronomy, Tour, Lodging, SkiResort and Hut.
     */
    public static class AccessibilityReportCollector
        extends BaseOoiDetailedAction
    {
        public final List<String> ids = new ArrayList<>();
        public static List<String> getIds( AccessibilityReportCollector accessibilityReportCollector) {
            return accessibilityReportCollector.ids;
        }

        @Override
        public void handle(Poi poi) {
            ids.addAll(CollectionUtils.asIdList(poi.getAccessibilityReports()));
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            ids.addAll(CollectionUtils.asIdList(gastronomy.getAccessibilityReports()));
        }

        @Override
        public void handle(Tour tour) {
            ids.addAll(CollectionUtils.asIdList(tour.getAccessibilityReports()));
        }

        @Override
        public void handle(Lodging lodging) {
            ids.addAll(CollectionUtils.asIdList(lodging.getAccessibilityReports()));
        }

        @Override
        public void handle(SkiResort skiResort) {
            ids.addAll(CollectionUtils.asIdList(skiResort.getAccessibilityReports()));
        }

        @Override
        public void handle(Hut hut) {
            ids.addAll(CollectionUtils.asIdList(hut.getAccessibilityReports()));
        }
    }

    /**
     * Access tour ids are read only from a Hut.
     */
    public static class AccessTourCollector
        extends BaseOoiDetailedAction
    {
        public final List<String> ids = new ArrayList<>();
        public static List<String> getIds( AccessTourCollector accessTourCollector) {
            return accessTourCollector.ids;
        }

        @Override
        public void handle(Hut hut) {
            ids.addAll(CollectionUtils.asIdList(hut.getAccessTours()));
        }
    }

    /**
     * Transit tour ids are read only from a Hut.
     */
    public static class TransitTourCollector
        extends BaseOoiDetailedAction
    {
        public final List<String> ids = new ArrayList<>();
        public static List<String> getIds( TransitTourCollector transitTourCollector) {
            return transitTourCollector.ids;
        }

        @Override
        public void handle(Hut hut) {
            ids.addAll(CollectionUtils.asIdList(hut.getTransitTours()));
        }
    }

    /**
     * Keeps only the related regions typed as protected area, for Tour, Track, Hut and SkiResort.
     */
    public static class ProtectedAreaCollector
        extends BaseOoiDetailedAction
    {
        public final List<String> ids = new ArrayList<>();
        public static List<String> getIds( ProtectedAreaCollector protectedAreaCollector) {
            return protectedAreaCollector.ids;
        }

        /**
         * Shared by all four handlers. It walks the regions in order, adds the id of each
         * protected area and skips other region types; three regions with one protected area add
         * one id.
         */
        public final void collectProtectedAreaIds(List<RelatedRegion> regions)
        {
            for (RelatedRegion region : regions) {
                if (region.getType() == RelatedRegion.Type.PROTECTEDAREA) {
                    ids.add(region.getId());
                }
            }
        }

        @Override
        public void handle(Tour tour) {
            collectProtectedAreaIds(tour.getRegions());
        }

        @Override
        public void handle(Track track) {
            collectProtectedAreaIds(track.getRegions());
        }

        @Override
        public void handle(Hut hut) {
            collectProtectedAreaIds(hut.getRegions());
        }

        @Override
        public void handle(SkiResort skiResort) {
            collectProtectedAreaIds(skiResort.getRegions());
        }
    }

    /**
     * Rest stops come from two sources of different shape.
     */
    public static class RestStopCollector
        extends BaseOoiDetailedAction
    {
        public final List<String> ids = new ArrayList<>();
        public static List<String> getIds( RestStopCollector restStopCollector) {
            return restStopCollector.ids;
        }

        @Override
        public void handle(Tour tour) {
            // A tour's pois carry relations, so only those marked as rest stops are kept before
            // conversion to ids; pois with other relations are dropped.
            List<RelatedPoi> restStops = new ArrayList<>();
            for (RelatedPoi relatedPoi : tour.getPois()) {
                if (relatedPoi.hasRelation(RelatedPoi.Relation.IS_REST_STOP)) {
                    restStops.add(relatedPoi);
                }
            }
            ids.addAll(CollectionUtils.asIdList(restStops));
        }

        /**
         * A ski resort has its own rest-stop list, which is taken whole without relation
         * filtering.
         */
        @Override
        public void handle(SkiResort skiResort) {
            ids.addAll(CollectionUtils.asIdList(skiResort.getRestStops()));
        }
    }


    /**
     * The fields start null and are set by the handlers; getBookingPair turns them into the result
     * after apply.
     */
    public static class BookingFinder
        extends BaseOoiDetailedAction {

        /**
         * Stays null unless a Hut or Lodging booking has a non-empty title; Offer never sets it.
         */
        public String title;
        public String bookingUrl;

        /**
         * The href is taken even when it is null or empty, and getBookingPair later treats both as
         * no booking. An empty title leaves any earlier title in place.
         */
        public final void readBooking(Booking booking) {
            bookingUrl = booking.getHref();

            if (booking.getTitle() != null && ! booking.getTitle().isEmpty()) {
                title = booking.getTitle();
            }
        }

        @Override
        public void handle(Hut hut) {
            // Only the first booking is read, even when a hut lists several.
            if (hut.getBookings() != null && hut.getBookings().size() > 0) {
                readBooking(hut.getBookings().get(0));
            }
        }

        @Override
        public void handle(Lodging lodging) {
            if (lodging.getBookings() != null && lodging.getBookings().size() > 0) {
                readBooking(lodging.getBookings().get(0));
            }
        }

        /**
         * Offer supplies only a url, so the pair's title stays null; an empty url is ignored.
         */
        @Override
        public void handle(Offer offer) {
            if (offer.getBookingUrl() != null && ! offer.getBookingUrl().isEmpty()) {
                bookingUrl = offer.getBookingUrl();
            }
        }

        /**
         * Returns null when no usable url was found. Otherwise it returns a pair of the normalized
         * url and the title, which may be null.
         */
        public Pair<String, String> getBookingPair() {
            if (bookingUrl == null || bookingUrl.isEmpty()) {
                return null;
            }

            // The field is overwritten with the normalized url, so the finder's state matches what
            // it returns.
            bookingUrl = StringExtensionsKt.ensureHttpUrl(bookingUrl);

            return new Pair<>(bookingUrl, title);
        }
    }


    /**
     * Holds the notification distance read from the snippet form of Facility, Gastronomy, Hut,
     * Lodging or Poi.
     */
    public static class NotificationDistanceFinder
        extends BaseOoiDetailedAction {

        /**
         * Java's default of 0.0 is what remains for every other ooi type.
         */
        public double distance;

        public static double getDistance(NotificationDistanceFinder notificationDistanceFinder) {
            return notificationDistanceFinder.distance;
        }

        /**
         * Each handler reads the distance from the ooi's snippet view, not from the detailed
         * object itself.
         */
        @Override
        public void handle(Facility facility) {
            distance = facility.asSnippet().getNotificationDistance();
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            distance = gastronomy.asSnippet().getNotificationDistance();
        }

        @Override
        public void handle(Hut hut) {
            distance = hut.asSnippet().getNotificationDistance();
        }

        @Override
        public void handle(Lodging lodging) {
            distance = lodging.asSnippet().getNotificationDistance();
        }

        @Override
        public void handle(Poi poi) {
            distance = poi.asSnippet().getNotificationDistance();
        }
    }


    /**
     * Only Event sets a homepage. The Hut, Lodging and Offer handlers have empty bodies, so they
     * behave like the base class.
     */
    public static class HomepageFinder
        extends BaseOoiDetailedAction {

        public String homepage;

        /**
         * A null or empty value maps to null, so callers need to test only for null.
         */
        public String getHomepage() {
            if (homepage == null || homepage.isEmpty()) {
                return null;
            }

            // The assignment stores the normalized url back into the field before returning it.
            return homepage = StringExtensionsKt.ensureHttpUrl(homepage);
        }

        @Override
        public void handle(Hut hut) {
        }

        @Override
        public void handle(Lodging lodging) {
        }

        @Override
        public void handle(Offer offer) {
        }

        /**
         * An empty homepage is ignored, so the field stays null.
         */
        @Override
        public void handle(Event event) {
            if (event.getHomepage() != null && ! event.getHomepage().isEmpty()) {
                homepage = event.getHomepage();
            }
        }
    }


    /**
     * Decides per type which fields count as details; each handler sets hasDetails anew rather
     * than combining it with an earlier value.
     */
    public static class DetailsChecker
        extends BaseOoiDetailedAction {


        public static boolean getHasDetails( DetailsChecker detailsChecker) {
            return detailsChecker.hasDetails;
        }

        /**
         * False by default, so types without a handler report no details.
         */
        public boolean hasDetails;

        /**
         * Any one of four texts, a non-empty activity list or a primary region is enough. The text
         * checks are in parentheses, so a null texts object skips all four of them.
         */
        @Override
        public void handle(Challenge challenge) {
            hasDetails = challenge.getTexts() != null && (
                challenge.getTexts().getShort() != null ||
                challenge.getTexts().getLong() != null ||
                challenge.getTexts().getPrizes() != null ||
                challenge.getTexts().getRules() != null)
                ||  challenge.getActivities() != null && ! challenge.getActivities().isEmpty()
                ||  challenge.getPrimaryRegion() != null;
        }

        @Override
        public void handle(Event event) {
            hasDetails = event.getTexts() != null && (
                event.getTexts().getFee() != null ||
                event.getTexts().getLocationDescription() != null ||
                event.getTexts().getPricing() != null);
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            // Because && binds tighter than ||, this reads as a fee text present or a non-empty
            // property list. With null texts and two properties, the result is true.
            hasDetails = gastronomy.getTexts() != null && gastronomy.getTexts().getFee() != null ||
                gastronomy.getProperties() != null && gastronomy.getProperties().size() > 0;
        }

        @Override
        public void handle(Hut hut) {
            // Any one of these counts: the key description text, price info, bed count,
            // classification label, season, or a non-empty hut info, classification, property or
            // seal list. Each null-and-size pair groups by && before the ||.
            hasDetails = hut.getTexts() != null && hut.getTexts().getKeyDesc() != null ||
                hut.getPriceInfo() != null ||
                hut.getBedCountInfo() != null ||
                hut.getClassificationLabel() != null ||
                hut.getHutInfo() != null && hut.getHutInfo().size() > 0 ||
                hut.getClassifications() != null && hut.getClassifications().size() > 0 ||
                hut.getProperties() != null && hut.getProperties().size() > 0 ||
                hut.getSeals() != null && hut.getSeals().size() > 0 ||
                hut.getSeason() != null;
        }

        @Override
        public void handle(Lodging lodging) {
            // Details are three text fields behind a single texts null check, or a non-empty
            // property list, or a non-empty seal list.
            hasDetails = lodging.getTexts() != null && (
                lodging.getTexts().getFee() != null ||
                lodging.getTexts().getLocationDescription() != null ||
                lodging.getTexts().getServices() != null) ||

                lodging.getProperties() != null && lodging.getProperties().size() > 0 ||

                lodging.getSeals() != null && lodging.getSeals().size() > 0;
        }

        @Override
        public void handle(Offer offer) {
            hasDetails = offer.getTexts() != null && (
                offer.getTexts().getTerms() != null ||
                offer.getTexts().getBusinessHours() != null);
        }

        @Override
        public void handle(Poi poi) {
            hasDetails = poi.getTexts() != null && poi.getTexts().getFee() != null ||
                poi.getProperties() != null && poi.getProperties().size() > 0;
        }

        /**
         * Ski resorts and tours always have details, whatever their fields contain.
         */
        @Override
        public void handle(SkiResort skiResort) {
            hasDetails = true;
        }

        @Override
        public void handle(Tour tour) {
            hasDetails = true;
        }

        @Override
        public void handle(Webcam webcam) {
            hasDetails = webcam.getTexts() != null && (
                webcam.getTexts().getFee() != null ||
                webcam.getTexts().getBusinessHours() != null);
        }
    }

    /**
     * Checks for contact data on Gastronomy, Hut, Lodging, Poi, SkiResort and Webcam; all other
     * types report false.
     */
    public static class ContactInfoChecker
        extends BaseOoiDetailedAction {

        public static boolean getHasContact(ContactInfoChecker contactInfoChecker) {
            return contactInfoChecker.hasContact;
        }

        public boolean hasContact;

        /**
         * Shared by every handler; a null contact means no contact info.
         */
        public final boolean hasContactInfo(Contact contact) {
            if (contact == null) {
                return false;
            }

            // Only nullness is tested, so a field holding an empty string still counts as contact
            // info.
            return contact.getAddress() != null
                || contact.getCellPhone() != null
                || contact.getEmail() != null
                || contact.getFax() != null
                || contact.getHomepage() != null
                || contact.getPhone() != null;
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            hasContact = hasContactInfo(gastronomy.getContact());
        }

        @Override
        public void handle(Hut hut) {
            // A hut also counts as having contact info through its landlord info, even when its
            // contact block is null or empty.
            hasContact = hasContactInfo(hut.getContact()) || hut.getLandlordInfo() != null;
        }

        @Override
        public void handle(Lodging lodging) {
            hasContact = hasContactInfo(lodging.getContact());
        }

        @Override
        public void handle(Poi poi) {
            hasContact = hasContactInfo(poi.getContact());
        }

        @Override
        public void handle(SkiResort skiResort) {
            hasContact = hasContactInfo(skiResort.getContact());
        }

        @Override
        public void handle(Webcam webcam) {
            hasContact = hasContactInfo(webcam.getContact());
        }
    }

    /**
     * Implements the {@link OoiDetailedAction} interface, all of the methods are
     * empty. Subclasses may reimplement the methods they need.
     */
    public static abstract class BaseOoiDetailedAction
        implements OoiDetailedAction {

        /**
         * Every overload here is a no-op. That is why each action's default state is its result
         * for any type the action does not override.
         */
        @Override
        public void handle(AccessibilityReport accessibilityReport) {
        }

        @Override
        public void handle(AvalancheReport avalancheReport) {
        }

        @Override
        public void handle(Basket basket) {
        }

        @Override
        public void handle(Challenge challenge) {
        }

        @Override
        public void handle(Comment comment) {
        }

        @Override
        public void handle(Condition condition) {
        }

        @Override
        public void handle(CrossCountrySkiRun crossCountrySkiRun) {
        }

        @Override
        public void handle(CustomPage customPage) {
        }

        @Override
        public void handle(Document document) {
        }

        @Override
        public void handle(Event event) {
        }

        @Override
        public void handle(Facility facility) {
        }

        @Override
        public void handle(Gastronomy gastronomy) {
        }

        @Override
        public void handle(Guide guide) {
        }


        @Override
        public void handle(Hut hut) {
        }

        @Override
        public void handle(Image image) {
        }

        @Override
        public void handle(KnowledgePage knowledgePage) {
        }

        @Override
        public void handle(LandingPage landingPage) {
        }

        @Override
        public void handle(Literature literature) {
        }

        @Override
        public void handle(Lodging lodging) {
        }

        @Override
        public void handle(MountainLift mountainLift) {
        }

        @Override
        public void handle(Offer offer) {
        }

        @Override
        public void handle(Organization organization) {
        }

        @Override
        public void handle(Poi poi) {
        }

        @Override
        public void handle(Product product) {
        }

        @Override
        public void handle(Region region) {
        }

        @Override
        public void handle(SkiResort skiResort) {
        }

        @Override
        public void handle(SkiRun skiRun) {
        }

        @Override
        public void handle(SledgingTrack sledgingTrack) {
        }

        @Override
        public void handle(SnowShoeingTrack snowShoeingTrack) {
        }

        @Override
        public void handle(SocialGroup socialGroup) {
        }

        @Override
        public void handle(Story story) {
        }

        @Override
        public void handle(Task task) {
        }

        @Override
        public void handle(TeamActivity teamActivity) {
        }

        /**
         * A new query about tours only has to override this one overload in a subclass of this
         * class.
         */
        @Override
        public void handle(Tour tour) {
        }

        @Override
        public void handle(Track track) {
        }

        @Override
        public void handle(User user) {
        }

        @Override
        public void handle(Webcam webcam) {
        }

        /**
         * A new type added to OoiDetailedAction needs a no-op overload here; otherwise every
         * concrete subclass would have to implement it.
         */
        @Override
        public void handle(WinterHikingTrack winterHikingTrack) {
        }
    }

}
