/*
 * Builds filter chip items from the filter suggestions that a paged search result carries, for a
 * data source backed either by a filter query or by a repository query. buildSuggestions takes the
 * filter query out of the source and passes it to buildFilterItems, then drops the items that
 * cannot be applied to the source. buildFilterItems turns the query's search types into
 * SearchTypeFilter items labelled through typeLabel and wraps the suggestions in
 * FilterSuggestionItem. It attaches the simple suggestions as children of every type item. It then
 * sorts the applied items with SuggestionOrder, by where their parameter appears in the query, and
 * puts them ahead of the direct ones.
 */
package app.filter;

import android.content.Context;

import com.zendelix.gozo.R;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.search.SearchQuery.ParameterName;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.sdk.paging.Pager;

import app.models.PagedResult;
import app.occupancy.DataSource2;
import app.occupancy.FilterQuerySource;
import app.occupancy.RepositoryQuerySource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FilterItems {
    /**
     * Create a list of filter items for a data source and based on the available filter suggestions of a result.
     * Returns an empty list if no suggestions match the data source.
     *
     * @param context Context, is used to translate strings.
     * @param dataSource Data source
     * @param result Input result
     * @param ignoreType Skip items for the search types of the query
     * @return List of filters
     */
    public static List<FilterItem> buildSuggestions(Context context, DataSource2 dataSource, PagedResult<OoiSnippet> result, boolean ignoreType) {
        List<FilterItem> list = new ArrayList<>();
        // Only FILTER and REPOSITORY_QUERY sources produce items; any other type leaves the list
        // empty. The casts rely on getType matching the source subclass.
        switch (dataSource.getType()) {
            case FILTER:
                FilterQueryX query = ((FilterQuerySource) dataSource).getFilterQuery();
                Pager<OoiSnippet> pager = result.getPager();
                list.addAll(buildFilterItems(context, pager, query, pager.getFilterSuggestions(), ignoreType));
                break;
            case REPOSITORY_QUERY:
                RepositoryQuery repositoryQuery = ((RepositoryQuerySource) dataSource).getQuery();
                Pager<OoiSnippet> repositoryPager = result.getPager();
                list.addAll(buildFilterItems(context, repositoryPager, repositoryQuery.mFilterQuery, repositoryPager.getFilterSuggestions(), ignoreType));
        }
        // Drops every item whose matches returns false, meaning that applyFilter (for direct
        // items) or transform (for applied items) gave null for this source.
        Iterator<FilterItem> iter = list.iterator();
        while (iter.hasNext()) {
            FilterItem item = iter.next();
            if (!item.matches(dataSource)) {
                iter.remove();
            }
        }
        return list;
    }

    public static List<FilterItem> buildFilterItems(Context context, Pager<OoiSnippet> pager, FilterQueryX query, List<FilterSuggestion> suggestions, boolean ignoreType) {
        List<FilterItem> result = new ArrayList<>();
        List<FilterItem> typeItems = new ArrayList<>();
        Set<SearchType> queryTypes = query.getTypes();
        // Type items are built only when the query names types and ignoreType is false. A type
        // without a label is skipped, and each type item is created as applied (direct false).
        if (queryTypes != null && !ignoreType) {
            for (SearchType queryType : queryTypes) {
                if (typeLabel(context, queryType) != null) {
                    typeItems.add(new SearchTypeFilter(false, queryType, typeLabel(context, queryType)));
                }
            }
        }

        List<FilterItem> indirect = new ArrayList<>();
        List<FilterItem> direct = new ArrayList<>();
        List<FilterItem> children = new ArrayList<>();
        if (suggestions != null) {
            // FilterSuggestionItem sets direct to the inverse of isActive, so active suggestions
            // go to indirect (applied) and inactive ones go to direct.
            for (FilterSuggestion s : suggestions) {
                // Skip inactive type suggestions whose value is no known search type
                if (!s.isActive() && s.getParameters().size() == 1 && "type".equals(s.getParameters().get(0).getName())
                        && SearchType.from(s.getParameters().get(0).getValue()) == null) {
                    continue;
                }
                // Skip bounding box and region suggestions
                if (s.getParameters().size() == 1 && ParameterName.BOUNDING_BOX.getRawValue().equals(s.getParameters().get(0).getName())) {
                    continue;
                }
                if (s.getParameters().size() == 1 && ParameterName.REGIONS.getRawValue().equals(s.getParameters().get(0).getName())) {
                    continue;
                }
                FilterItem item = new FilterSuggestionItem(s);
                if (item.isDirect()) {
                    direct.add(item);
                } else {
                    indirect.add(item);
                }
                // Bounding box and regions were already skipped above, so here only a lone
                // fully-translated-languages parameter keeps an item out of children; suggestions
                // with several parameters always become children.
                if (s.getParameters().size() == 1) {
                    Parameter p = s.getParameters().get(0);
                    if (ParameterName.BOUNDING_BOX.getRawValue().equals(p.getName())
                            || ParameterName.REGIONS.getRawValue().equals(p.getName())
                            || ParameterName.FULLY_TRANSLATED_LANGUAGES.getRawValue().equals(p.getName())) {
                        continue;
                    }
                }
                // Add simple filters as children to type options
                children.add(item);
            }
        }
        // Every type item shares the same children, so turning any type chip back to direct
        // removes all of them from the adapter's list.
        for (FilterItem item : typeItems) {
            item.addChildren(children);
        }
        // Type items are put in front before sorting; Collections.sort is stable, so a type item
        // that ties with a suggestion stays ahead of it.
        indirect.addAll(0, typeItems);
        Collections.sort(indirect, new SuggestionOrder(query));
        result.addAll(indirect);
        // Direct items are appended after the sorted applied ones and keep the order of the
        // suggestions.
        result.addAll(direct);
        return result;
    }

    /**
     * Returns null for any SearchType not listed here, which makes buildFilterItems skip that
     * type.
     */
    public static String typeLabel(Context context, SearchType type) {
        switch (type) {
            case CONDITION:
                return context.getString(R.string.currentConditions);
            case EVENT:
                return context.getString(R.string.events);
            case HUT:
                return context.getString(R.string.huts);
            case BASKET:
                return context.getString(R.string.lists);
            case LITERATURE:
                return context.getString(R.string.literatures);
            case LODGING:
                return context.getString(R.string.lodgings);
            case OFFER:
                return context.getString(R.string.offers);
            case POI:
                return context.getString(R.string.pois);
            case GASTRONOMY:
                return context.getString(R.string.poi_EatAndDrink);
            case WEBCAM:
                return context.getString(R.string.webcams);
            case GUIDE:
                return context.getString(R.string.guide);
            case REGION:
                return context.getString(R.string.regions);
            case SKIRESORT:
                return context.getString(R.string.skiresorts);
            case STORY:
                return context.getString(R.string.stories);
            case TOUR:
                return context.getString(R.string.tours);
            case USER:
                return context.getString(R.string.authors);
            case ORGANIZATION:
                return context.getString(R.string.partners);
            case FACILITY:
                return context.getString(R.string.facilityLocation);
            case CHALLENGE:
                return context.getString(R.string.challenges);
            case SOCIAL_GROUP:
                return context.getString(R.string.socialgroups);
        }
        return null;
    }

    public static class SuggestionOrder implements Comparator<FilterItem> {
        public final GetQuery query;

        public SuggestionOrder(GetQuery query) {
            this.query = query;
        }

        @Override
        public int compare(FilterItem lhsItem, FilterItem rhsItem) {
            // The names are a suggestion's parameter names, or the raw type parameter name for a
            // SearchTypeFilter; any other item has no names and ranks last.
            List<String> lhsNames = new ArrayList<>();
            List<String> rhsNames = new ArrayList<>();
            if (lhsItem instanceof FilterSuggestionItem) {
                FilterSuggestionItem lhs = (FilterSuggestionItem) lhsItem;
                for (Parameter p : lhs.getSuggestion().getParameters()) {
                    lhsNames.add(p.getName());
                }
            } else if (lhsItem instanceof SearchTypeFilter) {
                lhsNames.add(ParameterName.TYPE.getRawValue());
            }
            if (rhsItem instanceof FilterSuggestionItem) {
                FilterSuggestionItem rhs = (FilterSuggestionItem) rhsItem;
                for (Parameter p : rhs.getSuggestion().getParameters()) {
                    rhsNames.add(p.getName());
                }
            } else if (rhsItem instanceof SearchTypeFilter) {
                rhsNames.add(ParameterName.TYPE.getRawValue());
            }

            if (!lhsItem.isDirect() && !rhsItem.isDirect()) {
                // An item's rank is the smallest position of its names among the query's parameter
                // keys, and an item with no match keeps Integer.MAX_VALUE. For example, with keys
                // [category, type, difficulty], a type item ranks 1 and a difficulty suggestion
                // ranks 2, so the type item comes first.
                List<String> queryOrder = new ArrayList<>(query.getParameters().keySet());
                int lhsIndex = Integer.MAX_VALUE;
                int rhsIndex = Integer.MAX_VALUE;
                for (String name : lhsNames) {
                    int index = queryOrder.indexOf(name);
                    if (index != -1) {
                        lhsIndex = Math.min(lhsIndex, index);
                    }
                }
                for (String name : rhsNames) {
                    int index = queryOrder.indexOf(name);
                    if (index != -1) {
                        rhsIndex = Math.min(rhsIndex, index);
                    }
                }
                return Integer.compare(lhsIndex, rhsIndex);
            } else if (!lhsItem.isDirect() && rhsItem.isDirect()) {
                return -1;
            } else if (lhsItem.isDirect() && !rhsItem.isDirect()) {
                return 1;
            }
            return 0;
        }
    }


}
