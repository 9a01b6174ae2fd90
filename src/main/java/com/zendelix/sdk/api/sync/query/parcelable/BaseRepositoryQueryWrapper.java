/*
 * Moves the fields shared by every repository query across an Android Parcel, for the per-type
 * wrappers in this package that extend it. writeBaseData puts the parent id, count, start index,
 * excluded ids, included ids, sync states, two flags and the filter query into the parcel, and
 * fillWithBaseData reads them back in that same order into a query builder. Subclasses call both
 * from their own write and read hooks and may append extra fields after this shared block.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wrapper for {@link RepositoryQuery}.
 */
abstract class BaseRepositoryQueryWrapper<T extends RepositoryQuery> extends BaseParcelableWrapper<T> {

    public BaseRepositoryQueryWrapper(T data) {
        super(data);
    }

    public BaseRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Feeds a builder rather than building, so a subclass can add its own fields before calling
     * build. Each read must match the write order in writeBaseData, since a Parcel carries no
     * field names.
     */
    public void fillWithBaseData(Parcel in, RepositoryQuery.RepositoryQueryBuilder<?, ?> builder) {
        String parentId = in.readString();
        int count = in.readInt();
        int startIndex = in.readInt();
        List<String> excludedIds = new ArrayList<>();
        in.readStringList(excludedIds);
        List<String> includedIds = new ArrayList<>();
        in.readStringList(includedIds);
        List<String> rawStates = new ArrayList<>();
        in.readStringList(rawStates);
        // A HashSet collapses repeated raw states into one entry.
        Set<SyncObject.State> states = new HashSet<>();
        for (String rawState : rawStates) {
            states.add(SyncObject.State.fromValue(rawState));
        }
        // Null entries are removed before the set reaches the builder.
        CollectionUtils.removeNulls(states);
        // Any nonzero byte reads as true; writeBaseData writes only 1 or 0.
        boolean generateSuggestions = in.readByte() != 0;
        boolean useBackendIds = in.readByte() != 0;
        // The filter query travels as its query string and is rebuilt here with fillFrom.
        FilterQueryX filterQuery = FilterQueryX.builder().fillFrom(in.readString()).build();
        builder
            .parentId(parentId)
            .count(count)
            .startIndex(startIndex)
            .excludeIds(excludedIds)
            .includeIds(includedIds)
            .syncStates(states)
            .generateSuggestions(generateSuggestions)
            .useBackendIds(useBackendIds)
            .filterQuery(filterQuery);
    }

    public void writeBaseData(T data, Parcel out, int flags) {
        out.writeString(data.mParentId);
        out.writeInt(data.mCount);
        out.writeInt(data.mStartIndex);
        // Copied into a new ArrayList because writeStringList takes a List.
        out.writeStringList(new ArrayList<>(data.mExcludedIds));
        out.writeStringList(new ArrayList<>(data.mIncludedIds));
        // Sync states travel as their raw string values, which fillWithBaseData turns back into
        // states with fromValue.
        List<String> rawStates = new ArrayList<>();
        for (SyncObject.State state : data.mSyncStates) {
            rawStates.add(state.getRawValue());
        }
        out.writeStringList(rawStates);
        out.writeByte((byte) (data.mGenerateSuggestions ? 1 : 0));
        out.writeByte((byte) (data.mUseBackendIds ? 1 : 0));
        out.writeString(data.mFilterQuery.asQueryString());
    }

}
