/*
 * Declares one handle overload for each of the fifteen content query kinds, so an implementer must
 * supply behaviour for every kind. Kotlin picks the overload from the argument's static type at
 * compile time.
 */
package com.zendelix.sdk.api.community.query.content

/** Visitor over the [ContentQuery] kinds. */
interface ContentQueryAction {

    fun handle(query: AuthorsContentQuery)

    fun handle(query: BasketsContentQuery)

    fun handle(query: CommentsContentQuery)

    fun handle(query: ConditionsContentQuery)

    fun handle(query: EventsContentQuery)

    fun handle(query: HutsContentQuery)

    fun handle(query: LiteratureContentQuery)

    fun handle(query: LodgingsContentQuery)

    fun handle(query: OffersContentQuery)

    fun handle(query: PoisContentQuery)

    fun handle(query: SkiResortsContentQuery)

    fun handle(query: SocialGroupsContentQuery)

    fun handle(query: StoriesContentQuery)

    fun handle(query: ToursContentQuery)

    fun handle(query: TracksContentQuery)
}
