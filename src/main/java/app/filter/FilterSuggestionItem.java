/*
 * Wraps one FilterSuggestion as a filter item whose direct flag is the inverse of the suggestion's
 * active flag. It applies the suggestion by rebuilding the query of a filter-query or
 * repository-query data source through the query builder's apply. transform delegates to
 * applyFilter, so applied and direct states produce the same output source.
 */
package app.filter;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.filter.Parameter;

import app.occupancy.DataSource2;
import app.occupancy.FilterQuerySource;
import app.occupancy.RepositoryQuerySource;

import java.util.Set;

public class FilterSuggestionItem extends FilterItem {

    public final FilterSuggestion suggestion;

    public FilterSuggestionItem(FilterSuggestion suggestion) {
        super(!suggestion.isActive(), suggestion.getTitle(), suggestion.getColor(), suggestion.getCount());
        this.suggestion = suggestion;
    }

    @Override
    public DataSource2 applyFilter(final DataSource2 input) {
        // Output stays null for a null input or any other source type, and FilterItem.matches
        // reads that as not applicable.
        DataSource2 output = null;
        if (input != null && input.getType() == DataSource2.DataSourceType.FILTER) {
            FilterQueryX query = ((FilterQuerySource) input).getFilterQuery();
            Set<String> inputTypes = query.getCategories();
            FilterQueryX outputQuery = query.newBuilder().apply(suggestion).build();
            Set<String> outputTypes = outputQuery.getCategories();

            // A changed category set drops the activity filters
            if (inputTypes != null && !inputTypes.equals(outputTypes)) {
                outputQuery = outputQuery.newBuilder()
                        .remove("activity")
                        .remove("activityDifficulties")
                        .build();
            }
            output = new FilterQuerySource(outputQuery);
        }
        if (input != null && input.getType() == DataSource2.DataSourceType.REPOSITORY_QUERY) {
            RepositoryQuery query = ((RepositoryQuerySource) input).getQuery();
            query = query.newBuilder().apply(suggestion).build();
            output = new RepositoryQuerySource(query);
        }
        // Count and start index are copied onto the new source, so paging settings survive the
        // rebuilt query.
        if (input != null && output != null) {
            if (input.hasCount()) {
                output.setCount(input.getCount());
            }
            if (input.hasStartIndex()) {
                // The start index is carried over from the input start index.
                output.setStartIndex(input.getStartIndex());
            }
        }
        return output;
    }

    @Override
    public DataSource2 transform(final DataSource2 input) {
        return applyFilter(input);
    }

    @Override
    public String toQueryString() {
        // For example, parameters category=5 and sort=x give "category=5&sort=x": deleteCharAt
        // drops the leading "&". A suggestion with no parameters falls back to its toString.
        StringBuilder builder = new StringBuilder();
        for (final Parameter p : suggestion.getParameters()) {
            builder.append("&");
            builder.append(p.getName());
            builder.append("=");
            builder.append(p.getValue());
        }
        if (builder.length() > 0) {
            return builder.deleteCharAt(0).toString();
        }
        return suggestion.toString();
    }

    public FilterSuggestion getSuggestion() {
        return suggestion;
    }
}
