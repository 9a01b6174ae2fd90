/*
 * Concrete suggestion for the "search" type that adds no fields of its own; apply passes the
 * instance to the action's handle method.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A general search suggestion.
 */
@JsonDeserialize(builder = SearchSuggestion.Builder.class)
public class SearchSuggestion extends Suggestion {

    private SearchSuggestion(Builder builder) {
        super(builder);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public void apply(ISuggestionAction action) {
        action.handle(this);
    }

    /**
     * Creates an empty {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends Suggestion.SuggestionBaseBuilder<SearchSuggestion.Builder, SearchSuggestion> {

        /**
         * Presets the SEARCH type so builder().title(...).build() needs no explicit type call; a
         * later type call or a JSON "type" value overwrites it.
         */
        public Builder() {
            type(Type.SEARCH);
        }

        public Builder(SearchSuggestion searchSuggestion) {
            super(searchSuggestion);
        }

        /**
         * Returns this so that the inherited base setters chain as this Builder.
         */
        @Override
        public Builder self() {
            return this;
        }

        @Override
        public SearchSuggestion build() {
            return new SearchSuggestion(this);
        }
    }

}
