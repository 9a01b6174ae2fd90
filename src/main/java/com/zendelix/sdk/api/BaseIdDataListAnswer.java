/*
 * Adds paging numbers and free-form context fields to a list answer whose items carry ids, and
 * exposes them through the IdDataListResponse contract. The constructor fills any missing paging
 * value from the contents, so the int getters can unbox the stored Integers. JSON keys with no
 * matching constructor property are collected by set into a map, which getContextData returns and
 * Jackson writes back out as top-level keys.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.paging.IdDataProvider;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A base {@link BaseIdDataListAnswer} which extends {@link BaseAnswer}, with paging
 * information.
 *
 * @param <T> Type of data in the content array of this response
 */
public class BaseIdDataListAnswer<T extends Identifiable>
        extends BaseAnswer<T>
        implements IdDataProvider.IdDataListResponse<T>, Validatable {

    private final Integer mNumFound;
    private final Integer mStartIndex;
    private final Integer mRemaining;

    private final Map<String, Object> mAdditionalFields;

    @JsonCreator
    public BaseIdDataListAnswer(@JsonProperty("contents") List<T> contents,
                                @JsonProperty("errors") List<Error> errors,
                                @JsonProperty("numFound") Integer numFound,
                                @JsonProperty("startIndex") Integer startIndex,
                                @JsonProperty("remaining") Integer remaining) {
        super(contents, errors);

        // Missing paging values default to the returned contents
        mNumFound = null != numFound ? numFound : getContents().size();
        mStartIndex = null != startIndex ? startIndex : 0;
        // Remaining is derived after the other two so it can use their defaults: numFound 50 and
        // startIndex 20 with no remaining give 30, and 3 contents with all three keys missing give
        // 3, 0 and 3.
        mRemaining = null != remaining ? remaining : mNumFound - mStartIndex;

        mAdditionalFields = new HashMap<>();

        System.out.println("Created BaseIdListDataAnswer with "
                + getIds().size() + " ids (numFound=" + mNumFound + ")");
    }

    // IdDataListResponse
    @Override
    @JsonAnyGetter
    public Map<String, Object> getContextData() {
        return mAdditionalFields;
    }

    // IdDataListResponse
    @Override
    public List<T> getData() {
        return getContents();
    }

    // IdListResponse
    @Override
    public List<String> getIds() {
        // Ids are derived from the current contents on each call rather than stored.
        return CollectionUtils.asIdList(getContents());
    }

    @Override
    public int getRemaining() {
        return mRemaining;
    }

    @Override
    public int getStartIndex() {
        return mStartIndex;
    }

    @Override
    public int getTotalCount() {
        return mNumFound;
    }

    // Validatable
    @Override
    public boolean isValid() {
        // Both fields are non-null after construction, because the constructor replaces nulls with
        // defaults.
        if (null == mNumFound || null == mStartIndex) {
            return false;
        }
        return true;
    }

    @JsonAnySetter
    public void set(String name, Object value) {
        mAdditionalFields.put(name, value);
    }
}
