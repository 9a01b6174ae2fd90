package com.zendelix.sdk.api.filter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A query used for filter searches.
 */
public class FilterQueryX extends FilterQuery {

  /**
   * Filter search query whose only parameter of its own is the set of search types.
   */
  private FilterQueryX(FilterQueryX.Builder builder) {
    super(builder);
  }

  @NonNull
  @Override
  public FilterQueryX.Builder newBuilder() {
    return new FilterQueryX.Builder(this);
  }

  @Override
  public FilterQueryX newBlockQuery(int pageSize, int totalCount) {
    // Copies this query and moves the window. For example, a page size of 20 with 40 results
    // already loaded asks for items 40 to 59.
    return this.newBuilder().count(pageSize).startIndex(totalCount).build();
  }

  /**
   * @return Builder for a new query instance
   */
  @NonNull
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a pre-filled builder with
   * {@code fillFrom} called on {@link FilterQuery#asQueryString()}.
   *
   * @param filterQuery The base query
   * @return Pre-filled builder
   */
  @NonNull
  public static Builder newBuilder(@NonNull FilterQuery filterQuery) {
    // Rebuilds the query from the other query's query string, so any FilterQuery subtype can be
    // turned into a FilterQueryX.
    return builder().fillFrom(filterQuery.asQueryString());
  }

  @Override
  public void apply(FilterQueryAction filterQueryAction) {
  }

  public Set<SearchType> getTypes() {
    return getTypedValuesSet(FilterQuery.ParameterName.TYPE.getRawValue(), SearchType::from);
  }

  public static class Builder extends FilterQuery.FilterQueryBuilder<FilterQueryX.Builder, FilterQueryX> {

    public Builder() {}

    public Builder(@NonNull FilterQuery filterQuery) {
      super(filterQuery);
    }

    /**
     * Sets the search type.
     *
     * @param type The filter type to set
     * @return This {@link Builder}
     */
    @NonNull
    public Builder type(@Nullable SearchType type) {
      // A null type is passed on as a null set, which clears the type parameter in the same way as
      // types((Set) null).
      return this.types(type != null ? CollectionUtils.wrapInSet(type) : null);
    }

    /**
     * Sets the search types.
     *
     * @param types the filter-types
     * @return This {@link Builder}
     */
    @NonNull
    public Builder types(@Nullable SearchType... types) {
      // Duplicates collapse in the HashSet, and the order of the types is not kept.
      return this.types(types != null ? new HashSet<>(Arrays.asList(types)) : null);
    }

    /**
     * Replaces the search types.
     *
     * @param types the filter-types
     * @return This {@link Builder}
     */
    @NonNull
    public FilterQueryX.Builder types(@Nullable Set<SearchType> types) {
      // Replaces any earlier type values with the raw value of each type in the set.
      return this.set(FilterQuery.ParameterName.TYPE.getRawValue(), types, SearchType::getRawValue);
    }

    /**
     * {@inheritDoc}
     *
     * @return This {@link Builder}
     */
    @NonNull
    @Override
    public FilterQueryX.Builder self() {
      return this;
    }

    @NonNull
    @Override
    public FilterQueryX build() {
      return new FilterQueryX(this);
    }
  }
}
