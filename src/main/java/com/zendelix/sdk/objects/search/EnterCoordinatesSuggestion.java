/*
 * Suggestion of type ENTER_COORDINATES that adds no fields of its own. Its Builder only presets
 * the type and leaves everything else to the base builder, and apply passes the instance to the
 * action's matching handle overload.
 */
package com.zendelix.sdk.objects.search;

@SuppressWarnings({"unused", "WeakerAccess"})
public class EnterCoordinatesSuggestion extends Suggestion {

    private EnterCoordinatesSuggestion(Builder builder) {
        super(builder);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    //
    // Builder
    //

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends Suggestion.SuggestionBaseBuilder<Builder, EnterCoordinatesSuggestion> {

        /**
         * Fixes the type, so a plain builder().build() yields an ENTER_COORDINATES suggestion.
         */
        public Builder() {
            this.type(Type.ENTER_COORDINATES);
        }

        public Builder(EnterCoordinatesSuggestion original) {
            super(original);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public EnterCoordinatesSuggestion build() {
            return new EnterCoordinatesSuggestion(this);
        }
    }

    @Override
    public void apply(ISuggestionAction action) {
        action.handle(this);
    }

}
