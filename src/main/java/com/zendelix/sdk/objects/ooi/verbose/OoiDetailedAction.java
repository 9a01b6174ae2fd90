/*
 * Visitor over the detailed OOI types. It declares 38 handle overloads, one for each subtype
 * registered in the JsonSubTypes table of OoiDetailed, and the apply(action) method of each
 * detailed class calls the overload for its own class. An implementation must therefore supply
 * every overload, and a new detailed type needs a new overload here.
 */
package com.zendelix.sdk.objects.ooi.verbose;

public interface OoiDetailedAction {

    void handle(AccessibilityReport accessibilityReport);

    void handle(AvalancheReport avalancheReport);

    void handle(Basket basket);

    void handle(Challenge challenge);

    void handle(Comment comment);

    void handle(Condition condition);

    void handle(CrossCountrySkiRun crossCountrySkiRun);

    void handle(CustomPage customPage);

    void handle(Document document);

    void handle(Event event);

    void handle(Facility facility);

    void handle(Gastronomy gastronomy);

    void handle(Guide guide);

    void handle(Hut hut);

    void handle(Image image);

    void handle(KnowledgePage knowledgePage);

    void handle(LandingPage landingPage);

    void handle(Literature literature);

    void handle(Lodging lodging);

    void handle(MountainLift mountainLift);

    /**
     * Reached from Offer.apply, since that call passes this with the static type Offer.
     */
    void handle(Offer offer);

    void handle(Organization organization);

    void handle(Poi poi);

    void handle(Product product);

    void handle(Region region);

    void handle(SkiResort skiResort);

    void handle(SkiRun skiRun);

    void handle(SledgingTrack sledgingTrack);

    void handle(SnowShoeingTrack snowShoeingTrack);

    void handle(SocialGroup socialGroup);

    void handle(Story story);

    void handle(Task task);

    void handle(TeamActivity teamActivity);

    void handle(Tour tour);

    void handle(Track track);

    void handle(User user);

    void handle(Webcam webcam);

    void handle(WinterHikingTrack winterHikingTrack);
}
