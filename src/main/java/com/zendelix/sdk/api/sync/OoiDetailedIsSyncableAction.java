/*
 * Decides whether one detailed object may be synced. A caller passes the object to the handle
 * overload for its type, one overload per type of OoiDetailedAction, and that overload stores the
 * verdict in a single flag that isSyncable() returns. Every overload applies the same base test:
 * the object is non-null, has a local id and passes isValid(). Tours, tracks, comments, tasks and
 * users add their own requirements on top of it. Each handle call overwrites the flag, so read it
 * right after handling one object; an instance reused for another object reports only the latest
 * result.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.objects.ooi.RelatedOoi;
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

/**
 * Checks if a verbose type can be successfully synced (e.g. if all required fields are set).
 */
class OoiDetailedIsSyncableAction implements OoiDetailedAction {

    /**
     * Result of the most recent handle call. It stays false until one runs, so asking before any
     * object is handled yields not syncable.
     */
    private boolean mIsSyncable = false;

    public OoiDetailedIsSyncableAction() {
    }

    /**
     * Base rule for every overload: non-null, a local id from SyncExtensionsKt.getLocalId, and a
     * passing isValid(). The && chain short-circuits, so neither getLocalId nor isValid is reached
     * for null. Overloads that add checks call this first, so their getters only run on a non-null
     * object.
     */
    private boolean defaultIsSyncable(OoiDetailed ooiDetailed) {
        return ooiDetailed != null &&
                SyncExtensionsKt.getLocalId(ooiDetailed) != null &&
                ooiDetailed.isValid();
    }

    /**
     * Returns the verdict for the last object passed to handle, so call handle first.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isSyncable() {
        return mIsSyncable;
    }

    @Override
    public void handle(Tour tour) {
        // Besides the base rule, a tour needs a positive metrics length and a non-empty path whose
        // meta summary also has a positive length. Each null check comes before the getter chained
        // after it. Example: metrics length 1200 with an empty path fails at !isEmpty(), and
        // metrics length 0 fails before the path is looked at.
        mIsSyncable = defaultIsSyncable(tour)
                && tour.getMetrics() != null
                && tour.getMetrics().getLength() > 0
                && tour.getPath() != null
                && !tour.getPath().isEmpty() && tour.getPath().getMeta() != null
                && tour.getPath().getMeta().getSummary() != null
                && tour.getPath().getMeta().getSummary().getLength() > 0;
    }

    @Override
    public void handle(Track track) {
        // Tracks must meet the same requirements as tours, checked on their own metrics and path
        // summary.
        mIsSyncable = defaultIsSyncable(track)
                && track.getMetrics() != null
                && track.getMetrics().getLength() > 0
                && track.getPath() != null
                && !track.getPath().isEmpty() && track.getPath().getMeta() != null
                && track.getPath().getMeta().getSummary() != null
                && track.getPath().getMeta().getSummary().getLength() > 0;
    }

    @Override
    public void handle(Poi poi) {
        // Points of interest need only the base rule, as does every overload below whose body is a
        // single defaultIsSyncable call.
        mIsSyncable = defaultIsSyncable(poi);
    }

    @Override
    public void handle(Gastronomy gastronomy) {
        mIsSyncable = defaultIsSyncable(gastronomy);
    }

    @Override
    public void handle(Webcam webcam) {
        mIsSyncable = defaultIsSyncable(webcam);
    }

    @Override
    public void handle(Region region) {
        mIsSyncable = defaultIsSyncable(region);
    }

    @Override
    public void handle(AvalancheReport avalancheReport) {
        mIsSyncable = defaultIsSyncable(avalancheReport);
    }

    @Override
    public void handle(AccessibilityReport accessibilityReport) {
        mIsSyncable = defaultIsSyncable(accessibilityReport);
    }

    @Override
    public void handle(Comment comment) {
        // The null check comes first because getTexts(), getFor() and getImages() are called on
        // the comment below. A null comment is not syncable.
        if (comment == null) {
            mIsSyncable = false;
            return;
        }

        // getTexts() may be null, in which case longText stays null and counts as no text.
        final String longText = comment.getTexts() == null ? null : comment.getTexts().getLong();
        // A comment needs the base rule and a valid getFor() target. It also needs at least one
        // of: an assessment above 0.0, a non-empty long text, or one or more images. Example:
        // assessment 0.0, long text "" and no images gives false, while the same comment with
        // assessment 3.0 gives true.
        mIsSyncable = defaultIsSyncable(comment)
                && comment.getFor().isValid()
                && (comment.getAssessment() > 0.0f || (longText != null && longText.length() > 0) ||
                comment.getImages().size() > 0);
    }

    @Override
    public void handle(Condition condition) {
        mIsSyncable = defaultIsSyncable(condition);
    }

    @Override
    public void handle(Event event) {
        mIsSyncable = defaultIsSyncable(event);
    }

    @Override
    public void handle(Lodging lodging) {
        mIsSyncable = defaultIsSyncable(lodging);
    }

    @Override
    public void handle(Offer offer) {
        mIsSyncable = defaultIsSyncable(offer);
    }

    @Override
    public void handle(Story story) {
        mIsSyncable = defaultIsSyncable(story);
    }

    @Override
    public void handle(SkiResort skiResort) {
        mIsSyncable = defaultIsSyncable(skiResort);
    }

    @Override
    public void handle(Literature literature) {
        mIsSyncable = defaultIsSyncable(literature);
    }

    @Override
    public void handle(Basket basket) {
        mIsSyncable = defaultIsSyncable(basket);
    }

    @Override
    public void handle(Hut hut) {
        mIsSyncable = defaultIsSyncable(hut);
    }

    /**
     * equals is only reached after defaultIsSyncable has confirmed that the local id is non-null,
     * because && short-circuits.
     */
    @Override
    public void handle(User user) {
        // only the user profile stored under the default local id is syncable
        mIsSyncable = defaultIsSyncable(user) && SyncExtensionsKt.getLocalId(user).equals(UserProfileRepository.userProfileDefaultLocalId());
    }

    @Override
    public void handle(Guide guide) {
        mIsSyncable = defaultIsSyncable(guide);
    }

    @Override
    public void handle(CustomPage customPage) {
        mIsSyncable = defaultIsSyncable(customPage);
    }

    @Override
    public void handle(LandingPage landingPage) {
        mIsSyncable = defaultIsSyncable(landingPage);
    }

    @Override
    public void handle(KnowledgePage knowledgePage) {
        mIsSyncable = defaultIsSyncable(knowledgePage);
    }

    @Override
    public void handle(Organization organization) {
        mIsSyncable = defaultIsSyncable(organization);
    }

    @Override
    public void handle(Facility facility) {
        mIsSyncable = defaultIsSyncable(facility);
    }

    @Override
    public void handle(Task task) {
        // Returns before any getter is called, so a null task is reported as not syncable.
        if (task == null) {
            mIsSyncable = false;
            return;
        }

        // Empty strings count as missing in the content test below, the same as null.
        final String title = task.getTitle();
        final String longText = task.getTexts() == null ? null : task.getTexts().getLong();

        // The task has content if any one of title, long text, images or date of inspection is
        // non-empty.
        boolean hasContent = (title != null && !title.isEmpty())
                || (longText != null && !longText.isEmpty())
                || !task.getImages().isEmpty()
                || (task.getDateOfInspection() != null && !task.getDateOfInspection().isEmpty());

        // Only the first entry of the for-content list is checked. A null or empty list leaves no
        // related object.
        final RelatedOoi forOoi = task.getForContentList() == null
                || task.getForContentList().isEmpty() ? null : task.getForContentList().get(0);
        // A task needs the base rule, content, and a location: either a valid first related object
        // or a point. Example: a task titled "Broken sign" with no related objects and a non-null
        // point is syncable, but without the point it is not.
        mIsSyncable = defaultIsSyncable(task)
                && ((forOoi != null && forOoi.isValid()) || task.getPoint() != null)
                && hasContent;
    }

    @Override
    public void handle(Image image) {
        mIsSyncable = defaultIsSyncable(image);
    }

    @Override
    public void handle(Document document) {
        mIsSyncable = defaultIsSyncable(document);
    }

    @Override
    public void handle(Challenge challenge) {
        mIsSyncable = defaultIsSyncable(challenge);
    }

    @Override
    public void handle(SocialGroup socialGroup) {
        mIsSyncable = defaultIsSyncable(socialGroup);
    }

    @Override
    public void handle(TeamActivity teamActivity) {
        mIsSyncable = defaultIsSyncable(teamActivity);
    }

    @Override
    public void handle(CrossCountrySkiRun crossCountrySkiRun) {
        mIsSyncable = defaultIsSyncable(crossCountrySkiRun);
    }

    @Override
    public void handle(MountainLift mountainLift) {
        mIsSyncable = defaultIsSyncable(mountainLift);
    }

    @Override
    public void handle(SkiRun skiRun) {
        mIsSyncable = defaultIsSyncable(skiRun);
    }

    @Override
    public void handle(SledgingTrack sledgingTrack) {
        mIsSyncable = defaultIsSyncable(sledgingTrack);
    }

    @Override
    public void handle(SnowShoeingTrack snowShoeingTrack) {
        mIsSyncable = defaultIsSyncable(snowShoeingTrack);
    }

    @Override
    public void handle(WinterHikingTrack winterHikingTrack) {
        mIsSyncable = defaultIsSyncable(winterHikingTrack);
    }

    @Override
    public void handle(Product product) {
        // Products also need only the base rule.
        mIsSyncable = defaultIsSyncable(product);
    }
}
