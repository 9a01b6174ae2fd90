/*
 * Adds or removes one search type in the type set of a filter or repository query data source.
 * applyFilter adds the type and transform removes it. Each builds a new source of the same kind
 * and copies count and start index only when the input has them. Both return null for other source
 * kinds and for repository queries that do not support different types, and transform also returns
 * null when the type was absent.
 */
package app.filter;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.search.SearchType;

import app.occupancy.DataSource2;
import app.occupancy.FilterQuerySource;
import app.occupancy.RepositoryQuerySource;
import app.extensions.RepositoryQueryExtensionsKt;

import java.util.HashSet;
import java.util.Set;

public class SearchTypeFilter extends FilterItem
{
	public final SearchType searchType;

	public SearchTypeFilter(boolean isDirect, SearchType searchType, String title)
	{
		super(isDirect, title, null);
		this.searchType = searchType;
	}

	@Override
	public DataSource2 applyFilter(DataSource2 dataSource2)
	{
		// Adds the type to the set that getTypes returns, or to a new set when it returns null.
		if (dataSource2.getType() == DataSource2.DataSourceType.FILTER && getSearchType() != null)
		{
			FilterQuerySource source2 = (FilterQuerySource) dataSource2;
			FilterQueryX inputQuery = source2.getFilterQuery();
			Set<SearchType> types = inputQuery.getTypes();

			if (types == null)
			{
				types = new HashSet<>();
			}

			types.add(searchType);

			FilterQueryX query = inputQuery.newBuilder()
				.types(types)
				.build();

			DataSource2 source = new FilterQuerySource(query);
			if (source2.hasCount())
			{
				source.setCount(source2.getCount());
			}
			if (source2.hasStartIndex())
			{
				source.setStartIndex(source2.getStartIndex());
			}

			return source;
		}
		else if (dataSource2.getType() == DataSource2.DataSourceType.REPOSITORY_QUERY)
		{
			RepositoryQuerySource source2 = (RepositoryQuerySource) dataSource2;
			RepositoryQuery repositoryQuery = source2.getQuery();

			if (!RepositoryQueryExtensionsKt.supportsDifferentOoiTypes(repositoryQuery))
			{
				return null;
			}

			FilterQueryX inputFilterQuery = repositoryQuery.mFilterQuery;

			if (inputFilterQuery == null)
			{
				// A missing filter query is replaced by an empty one so that the type can still be
				// set.
				inputFilterQuery = FilterQueryX.builder().build();
			}

			Set<SearchType> types = inputFilterQuery.getTypes();

			if (types == null)
			{
				types = new HashSet<>();
			}

			types.add(getSearchType());

			FilterQueryX filterQuery = inputFilterQuery.newBuilder()
				.types(types)
				.build();

			RepositoryQuery query = repositoryQuery.newBuilder()
				.filterQuery(filterQuery)
				.build();

			RepositoryQuerySource dataSource = new RepositoryQuerySource(query);

			if (source2.hasCount())
			{
				dataSource.setCount(source2.getCount());
			}
			if (source2.hasStartIndex())
			{
				dataSource.setStartIndex(source2.getStartIndex());
			}

			return dataSource;
		}
		else
		{
			// Any other source kind cannot carry a type, so null is returned.
			return null;
		}
	}

	@Override
	public DataSource2 transform(DataSource2 dataSource2)
	{
		if (dataSource2.getType() == DataSource2.DataSourceType.FILTER && getSearchType() != null)
		{
			FilterQuerySource source2 = (FilterQuerySource) dataSource2;
			FilterQueryX inputQuery = source2.getFilterQuery();
			Set<SearchType> types = inputQuery.getTypes();

			// remove returns true only if the type was present. The query is then rebuilt from a
			// fresh builder, which copies only query, bounding box, types and fully translated
			// languages.
			if (types != null && types.remove(searchType))
			{
				FilterQueryX query = FilterQueryX.builder()
					.query(inputQuery.getQuery())
					.boundingBox(inputQuery.getBoundingBox())
					.types(types)
					.fullyTranslatedLanguages(inputQuery.getFullyTranslatedLanguages())
					.build();

				DataSource2 source = new FilterQuerySource(query);

				if (source2.hasCount())
				{
					source.setCount(source2.getCount());
				}

				if (source2.hasStartIndex())
				{
					source.setStartIndex(source2.getStartIndex());
				}

				return source;
			}
		}
		else if (dataSource2.getType() == DataSource2.DataSourceType.REPOSITORY_QUERY && getSearchType() != null)
		{
			RepositoryQuerySource source2 = (RepositoryQuerySource) dataSource2;
			RepositoryQuery repositoryQuery = source2.getQuery();

			if (!RepositoryQueryExtensionsKt.supportsDifferentOoiTypes(repositoryQuery))
			{
				return null;
			}

			FilterQueryX inputFilterQuery = repositoryQuery.mFilterQuery;
			// A query without a filter has no types to remove
			Set<SearchType> types = inputFilterQuery != null ? inputFilterQuery.getTypes() : null;

			// Same rebuild as the filter branch, wrapped back into the repository query.
			if (types != null && types.remove(searchType))
			{
				FilterQueryX filterQuery = FilterQueryX.builder()
					.query(inputFilterQuery.getQuery())
					.boundingBox(inputFilterQuery.getBoundingBox())
					.types(types)
					.fullyTranslatedLanguages(inputFilterQuery.getFullyTranslatedLanguages())
					.build();

				RepositoryQuery query = repositoryQuery.newBuilder()
					.filterQuery(filterQuery)
					.build();

				DataSource2 dataSource = new RepositoryQuerySource(query);

				if (source2.hasCount())
				{
					dataSource.setCount(source2.getCount());
				}

				if (source2.hasStartIndex())
				{
					dataSource.setStartIndex(source2.getStartIndex());
				}

				return dataSource;
			}
		}

		// Reached when the type was not in the set or the source kind is not handled.
		return null;
	}

	@Override
	public String toQueryString()
	{
		// Gives keys of the form "type=" plus the raw value, the same form the panel uses for its
		// title cache.
		return "type=".concat(searchType.getRawValue());
	}

	public SearchType getSearchType()
	{
		return searchType;
	}
}
