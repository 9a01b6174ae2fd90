/*
 * One handle overload per repository query class, so an implementer supplies a separate reaction
 * for each kind. Java picks the overload from the argument's compile-time type, so a value typed
 * only as a general query matches none of them and must be held as its concrete class.
 */
package com.zendelix.sdk.api.sync.query;

public interface RepositoryQueryAction {

    void handle(BasketsRepositoryQuery query);

    /**
     * PelvaNixRepositoryQuery is the query that RepositoryQueryWrapper builds for the BUDDY_BEACON
     * type.
     */
    void handle(PelvaNixRepositoryQuery query);

    void handle(ChallengesRepositoryQuery query);

    void handle(CommentsRepositoryQuery query);

    void handle(ConditionsRepositoryQuery query);

    void handle(FacilitiesRepositoryQuery query);

    void handle(GastronomiesRepositoryQuery query);

    void handle(ImagesRepositoryQuery query);

    void handle(MyMapRepositoryQuery query);

    void handle(OfflineMapsRepositoryQuery query);

    void handle(PlansRepositoryQuery query);

    void handle(PoisRepositoryQuery query);

    void handle(PurchasesRepositoryQuery query);

    void handle(RoutesRepositoryQuery query);

    void handle(SocialFollowersRepositoryQuery query);

    void handle(SocialFollowingRepositoryQuery query);

    void handle(SocialGroupsRepositoryQuery query);

    void handle(StarredBasketsRepositoryQuery query);

    void handle(TeamActivitiesRepositoryQuery query);

    void handle(TracksRepositoryQuery query);

    void handle(TasksRepositoryQuery query);

    /**
     * OfflineRepositoryQuery is the one query type the parcel wrapper nests as its own parcelable
     * rather than writing through the base data path.
     */
    void handle(OfflineRepositoryQuery query);
}
