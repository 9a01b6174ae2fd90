package com.zendelix.sdk.objects.search;

/**
 * Visitor over the suggestions; each suggestion's apply calls the handle overload for its own
 * class.
 */
public interface ISuggestionAction {

    void handle(SearchSuggestion suggestion);

    void handle(CoordinateSuggestion suggestion);

    void handle(LocationSuggestion suggestion);

    void handle(OoiSuggestion suggestion);

    void handle(EnterCoordinatesSuggestion suggestion);
}
