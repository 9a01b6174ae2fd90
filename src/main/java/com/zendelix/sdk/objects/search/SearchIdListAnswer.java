/*
 * Immutable answer of the search id-list API. It holds id objects, errors and paging counts in
 * BaseIdListAnswer, and adds filter suggestions and the query that produced the answer. Jackson
 * fills Builder, and unknown JSON fields are collected by the any-setter. The constructor replays
 * those collected fields into the answer's context data. getContextData adds the filter
 * suggestions and the used query back to that map, and as the JSON any-getter it exposes them as
 * top-level fields. exceptionOrNull turns reported errors into an ApiException.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ApiException;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.BaseIdListAnswer;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search API id list answer container and helper methods.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = SearchIdListAnswer.Builder.class)
public class SearchIdListAnswer extends BaseIdListAnswer implements ApiResponse<SearchIdListAnswer> {

    private final GetQuery mUsedQuery;
    private final List<FilterSuggestion> mFilterSuggestions;

    //
    // Builder
    //

    public static Builder builder() {
        return new Builder();
    }

    public static List filterSuggestionsOf(SearchIdListAnswer answer) {
        return answer.mFilterSuggestions;
    }

    // Holds the raw answer values until build. Paging counts are Integer, so null stands for a
    // missing value.
    public static final class Builder {
        private List<IdObject> mContents;
        private List<BaseAnswer.Error> mErrors;
        private Integer mNumFound;
        private Integer mStartIndex;
        private Integer mRemaining;
        private GetQuery mUsedQuery;
        private List<FilterSuggestion> mFilterSuggestions;

        /**
         * Created only when needed: it stays null until set is called or a copied answer has
         * non-empty context data.
         */
        protected Map<String, Object> mAdditionalFields;

        public Builder() {
        }

        /**
         * Seeds every list and count from the answer. The context data read here already contains
         * the filterSuggestions and usedQuery entries that getContextData adds.
         */
        public Builder(SearchIdListAnswer answer) {
            this.mContents = CollectionUtils.safeCopy(answer.getContents());
            this.mErrors = CollectionUtils.safeCopy(answer.getErrors());
            this.mNumFound = answer.getTotalCount();
            this.mStartIndex = answer.getStartIndex();
            this.mRemaining = answer.getRemaining();
            this.mFilterSuggestions = CollectionUtils.safeCopy(SearchIdListAnswer.filterSuggestionsOf(answer));

            Map<String, Object> contextData = answer.getContextData();
            // An empty or null map becomes null, so the constructor's replay loop has nothing to
            // run.
            this.mAdditionalFields = ((contextData != null) && !contextData.isEmpty())
                ? new HashMap<>(contextData)
                : null;
        }

        public static List contentsOf(Builder builder) {
            return builder.mContents;
        }

        public static List errorsOf(Builder builder) {
            return builder.mErrors;
        }

        public static List filterSuggestionsOf(Builder builder) {
            return builder.mFilterSuggestions;
        }

        public static Integer numFoundOf(Builder builder) {
            return builder.mNumFound;
        }

        public static Integer remainingOf(Builder builder) {
            return builder.mRemaining;
        }

        public static Integer startIndexOf(Builder builder) {
            return builder.mStartIndex;
        }

        public static GetQuery usedQueryOf(Builder builder) {
            return builder.mUsedQuery;
        }

        public SearchIdListAnswer build() {
            return new SearchIdListAnswer(this);
        }

        @JsonProperty("contents")
        public Builder contents(List<IdObject> contents) {
            this.mContents = contents;
            return this;
        }

        @JsonProperty("errors")
        public Builder errors(List<BaseAnswer.Error> errors) {
            this.mErrors = errors;
            return this;
        }

        @JsonProperty("filterSuggestions")
        public Builder filterSuggestions(List<FilterSuggestion> filterSuggestions) {
            this.mFilterSuggestions = filterSuggestions;
            return this;
        }

        @JsonProperty("numFound")
        public Builder numFound(Integer numFound) {
            this.mNumFound = numFound;
            return this;
        }

        @JsonProperty("remaining")
        public Builder remaining(Integer remaining) {
            this.mRemaining = remaining;
            return this;
        }

        /**
         * Capture all unknown/additional fields.
         *
         * <p>Note: these will be accessible in the <i>context data map</i> through the
         * getter method {@link SearchIdListAnswer#getContextData()}.
         *
         * @param key The field/key name
         * @param value The value; if null, the field will be removed
         * @return itself
         * @see SearchIdListAnswer#getContextData()
         */
        @JsonAnySetter
        public Builder set(String key, Object value) {
            // Creates the map on first use, so builders without extra fields never allocate one.
            if (mAdditionalFields == null) {
                mAdditionalFields = new HashMap<>();
            }

            // set("a", 1) followed by set("a", null) leaves no "a" key, so a null value deletes
            // the key rather than storing null.
            if (value == null) {
                mAdditionalFields.remove(key);
            } else {
                mAdditionalFields.put(key, value);
            }

            return this;
        }

        @JsonProperty("startIndex")
        public Builder startIndex(Integer startIndex) {
            this.mStartIndex = startIndex;
            return this;
        }

        public Builder usedQuery(GetQuery usedQuery) {
            this.mUsedQuery = usedQuery;
            return this;
        }
    }

    // numFound goes to the base class and is read back later through getTotalCount.
    private SearchIdListAnswer(Builder builder) {
        super(
            Builder.contentsOf(builder),
            Builder.errorsOf(builder),
            Builder.numFoundOf(builder),
            Builder.startIndexOf(builder),
            Builder.remainingOf(builder)
        );

        this.mFilterSuggestions = CollectionUtils.safeCopy(Builder.filterSuggestionsOf(builder));
        this.mUsedQuery = Builder.usedQueryOf(builder);

        // Each collected extra field is passed to the inherited set method, so it appears in
        // getContextData.
        if (builder.mAdditionalFields != null) {
            for (Map.Entry<String, Object> additionalField : builder.mAdditionalFields.entrySet()) {
                this.set(additionalField.getKey(), additionalField.getValue());
            }
        }
    }

    @SuppressWarnings("unused")
    public Builder newBuilder() {
        return new Builder(this);
    }

    // Returns whatever CollectionUtils.wrap gives for this single answer.
    @Override
    public List<SearchIdListAnswer> getOrNull() {
        return CollectionUtils.wrap(this);
    }

    // Errors become one exception message. Two errors give "[e1, e2]", using each Error's
    // toString, with no cause attached. When there are no errors, or the list is null, the result
    // is null.
    @Override
    public Throwable exceptionOrNull() {
        if ((getErrors() != null) && !getErrors().isEmpty()) {
            String description = Arrays.toString(getErrors().toArray(new BaseAnswer.Error[0]));
            return new ApiException(description, null);
        }

        return null;
    }

    // Keys under which getContextData exposes the used query and the filter suggestions.
    public static String CONTEXT_DATA_KEY_USED_QUERY = "usedQuery";
    public static String CONTEXT_DATA_KEY_FILTER_SUGGESTIONS = "filterSuggestions";

    // Starts from the base class's map, or a new map if it is null. It adds the filter suggestions
    // as an array only when the list is non-empty, and the used query only when it is set.
    @JsonAnyGetter
    @Override
    public Map<String, Object> getContextData() {
        Map<String, Object> contextData = super.getContextData();
        if (contextData == null) {
            contextData = new HashMap<>();
        }

        if (!mFilterSuggestions.isEmpty()) {
            contextData.put(CONTEXT_DATA_KEY_FILTER_SUGGESTIONS, mFilterSuggestions.toArray(new FilterSuggestion[0]));
        }

        if (mUsedQuery != null) {
            contextData.put(CONTEXT_DATA_KEY_USED_QUERY, mUsedQuery);
        }

        return contextData;
    }

    @JsonIgnore
    public List<FilterSuggestion> getFilterSuggestions() {
        return mFilterSuggestions;
    }

    @JsonIgnore
    public GetQuery getUsedQuery() {
        return mUsedQuery;
    }
}
