/*
 * Parallels the generic id-data answer but fixes the item type to IdObject and implements only
 * IdListResponse, so callers get ids and paging without a typed data list. Paging defaults are
 * filled from the contents in the constructor, extra JSON keys are gathered into a map by set, and
 * getContextData exposes that map, which Jackson serializes as top-level keys.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A base {@link BaseIdListAnswer} which extends {@link BaseAnswer}, with paging
 * information.
 */
public class BaseIdListAnswer
        extends BaseAnswer<IdObject>
        implements IdListResponse, Validatable {

    private final Integer mNumFound;
    private final Integer mStartIndex;
    private final Integer mRemaining;

    private final Map<String, Object> mAdditionalFields;

    @JsonCreator
    public BaseIdListAnswer(@JsonProperty("contents") List<IdObject> contents,
                            @JsonProperty("errors") List<Error> errors,
                            @JsonProperty("numFound") Integer numFound,
                            @JsonProperty("startIndex") Integer startIndex,
                            @JsonProperty("remaining") Integer remaining) {
        super(contents, errors);

        // Missing paging values default to the returned contents
        mNumFound = null != numFound ? numFound : getContents().size();
        mStartIndex = null != startIndex ? startIndex : 0;
        // Example: 4 contents and no paging keys give numFound 4, startIndex 0 and remaining 4;
        // numFound 10 with startIndex 6 and no remaining gives 4.
        mRemaining = null != remaining ? remaining : mNumFound - mStartIndex;

        mAdditionalFields = new HashMap<>();

        System.out.println("Created BaseIdListAnswer with "
                + getIds().size() + " ids (numFound=" + mNumFound + ")");
    }

    // IdListResponse interface
    @Override
    @JsonAnyGetter
    public Map<String, Object> getContextData() {
        return mAdditionalFields;
    }

    // IdListResponse interface
    @Override
    @JsonIgnore
    public List<String> getIds() {
        // Because getIds is marked JsonIgnore, serialization writes no separate ids array; the ids
        // are derived from contents on every call.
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
        if (null == mNumFound || null == mStartIndex) {
            return false;
        }
        return true;
    }

    @JsonAnySetter
    public void set(String name, Object value) {
        // A later key with the same name overwrites the earlier value in the map.
        mAdditionalFields.put(name, value);
    }
}
