/*
 * Walks a detailed element through OoiDetailedAction's per-type handle overloads and queues
 * offline download tasks for its media. For each element type except Image and Document, each
 * image yields an image task, followed by an audio task when that image carries valid audio info.
 * Facility also yields one document task per document with a non-empty URL. Tasks build up in a
 * single queue that persists across handle calls, and the image marked as primary is remembered
 * separately. Callers dispatch the element to handle first, then read getTasks and getPrimaryTask.
 */
package app.offline;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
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
import com.zendelix.showcase.offline.OfflineAudioTask;
import com.zendelix.showcase.offline.OfflineDocumentTask;
import com.zendelix.showcase.offline.OfflineImageTask;
import com.zendelix.showcase.offline.OfflineTask;

import java.util.LinkedList;
import java.util.Queue;

/**
 * {@link OoiDetailedAction} to collect offline tasks for the images, audio and documents of an element.
 */
public class OfflineTaskCollector implements OoiDetailedAction {
    /**
     * The queue keeps insertion order: for each image, its image task comes first and its audio
     * task directly after. It is never cleared, so handling several elements with one collector
     * mixes their tasks in one queue.
     */
    public final Queue<OfflineTask> tasks;
    public final OfflineMapsRepository repository;
    public final OAX oax;
    /**
     * This stays null until an image with the IS_PRIMARY relation is seen. Each such image
     * overwrites it, so the last primary image across all handled elements wins.
     */
    public OfflineTask primaryTask;

    public OfflineTaskCollector(OAX oax, OfflineMapsRepository repository) {
        this.oax = oax;
        this.repository = repository;
        tasks = new LinkedList<>();
    }


    /**
     * Example: image A (primary, valid audio) and image B (no audio info) give the queue [image A,
     * audio A, image B], with primaryTask set to the image A task. Every task is created with the
     * element's id, not the image's.
     */
    public final void addTasks(OoiDetailed ooiDetailed) {
        if (!ooiDetailed.getImages().isEmpty()) {
            for (Image image : ooiDetailed.getImages()) {
                OfflineTask offlineTask = new OfflineImageTask(oax, repository, ooiDetailed.getId(), image);
                tasks.add(offlineTask);
                // This check runs before offlineTask is reassigned below, so primaryTask points to
                // the image task, never to the audio task.
                if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                    primaryTask = offlineTask;
                }

                // The null check guards the isValid call. Images without audio info, or whose info
                // isn't valid, get only their image task.
                if (image.getAudioInfo() != null && image.getAudioInfo().isValid()) {
                    offlineTask = new OfflineAudioTask(oax, repository, ooiDetailed.getId(), image);
                    tasks.add(offlineTask);
                }
            }
        }
    }

    /**
     * Returns the live queue, not a copy, so polling it removes tasks from this collector.
     */
    public Queue<OfflineTask> getTasks() {
        return tasks;
    }

    /**
     * Null when no handled image carried the IS_PRIMARY relation.
     */
    public OfflineTask getPrimaryTask() {
        return primaryTask;
    }

    /**
     * This handler and the other single-line handlers only collect image and audio tasks; Facility
     * is the only type that adds more.
     */
    @Override
    public void handle(Tour tour) {
        addTasks(tour);
    }

    @Override
    public void handle(Track track) {
        addTasks(track);
    }

    @Override
    public void handle(Poi poi) {
        addTasks(poi);
    }

    @Override
    public void handle(Webcam webcam) {
        addTasks(webcam);
    }

    @Override
    public void handle(Gastronomy gastronomy) {
        addTasks(gastronomy);
    }

    @Override
    public void handle(Region region) {
        addTasks(region);
    }

    @Override
    public void handle(AvalancheReport avalancheReport) {
        addTasks(avalancheReport);
    }

    @Override
    public void handle(AccessibilityReport accessibilityReport) {
        addTasks(accessibilityReport);
    }

    @Override
    public void handle(Comment comment) {
        addTasks(comment);
    }

    @Override
    public void handle(Condition condition) {
        addTasks(condition);
    }

    @Override
    public void handle(Event event) {
        addTasks(event);
    }

    @Override
    public void handle(Lodging lodging) {
        addTasks(lodging);
    }

    @Override
    public void handle(Offer offer) {
        addTasks(offer);
    }

    @Override
    public void handle(Story story) {
        addTasks(story);
    }

    @Override
    public void handle(SkiResort skiResort) {
        addTasks(skiResort);
    }

    @Override
    public void handle(Literature literature) {
        addTasks(literature);
    }

    @Override
    public void handle(Basket basket) {
        addTasks(basket);
    }

    @Override
    public void handle(Hut hut) {
        addTasks(hut);
    }

    @Override
    public void handle(User user) {
        addTasks(user);
    }

    @Override
    public void handle(Guide guide) {
        addTasks(guide);
    }

    @Override
    public void handle(CustomPage customPage) {
        addTasks(customPage);
    }

    @Override
    public void handle(LandingPage landingPage) {
        addTasks(landingPage);
    }

    @Override
    public void handle(KnowledgePage knowledgePage) {
        addTasks(knowledgePage);
    }

    @Override
    public void handle(Organization organization) {
        addTasks(organization);
    }

    /**
     * Images and audio are queued first and documents after them, so a facility's document tasks
     * always follow its image tasks. Documents with a null or empty URL are skipped without a
     * task.
     */
    @Override
    public void handle(Facility facility) {
        addTasks(facility);

        if (!facility.getDocuments().isEmpty()) {
            for (Document document : facility.getDocuments()) {
                if (document.getUrl() != null && !document.getUrl().isEmpty()) {
                    // Document tasks are keyed by the facility's id, like the image tasks from
                    // addTasks.
                    OfflineTask offlineTask = new OfflineDocumentTask(oax, repository, facility.getId(), document);
                    tasks.add(offlineTask);
                }
            }
        }
    }

    @Override
    public void handle(Task task) {
        addTasks(task);
    }

    @Override
    public void handle(Challenge challenge) {
        addTasks(challenge);
    }

    @Override
    public void handle(SocialGroup socialGroup) {
        addTasks(socialGroup);
    }

    @Override
    public void handle(TeamActivity teamActivity) {
        addTasks(teamActivity);
    }

    @Override
    public void handle(CrossCountrySkiRun crossCountrySkiRun) {
        addTasks(crossCountrySkiRun);
    }

    @Override
    public void handle(MountainLift mountainLift) {
        addTasks(mountainLift);
    }

    @Override
    public void handle(SkiRun skiRun) {
        addTasks(skiRun);
    }

    @Override
    public void handle(SledgingTrack sledgingTrack) {
        addTasks(sledgingTrack);
    }

    @Override
    public void handle(SnowShoeingTrack snowShoeingTrack) {
        addTasks(snowShoeingTrack);
    }

    @Override
    public void handle(WinterHikingTrack winterHikingTrack) {
        addTasks(winterHikingTrack);
    }

    @Override
    public void handle(Product product) {
        addTasks(product);
    }

    /**
     * The Image and Document handlers do nothing, so dispatching a bare image or document queues
     * no task and leaves primaryTask unchanged.
     */
    @Override
    public void handle(Image image) {
    }

    @Override
    public void handle(Document document) {
    }
}
