package app.filter;

import app.occupancy.DataSource2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A filter chip entry. "direct" means offered but not applied; non-direct items are applied and
 * may carry child filters.
 */
public abstract class FilterItem {
    public boolean direct;
    public String title;
    public final List<FilterItem> children;

    public final String color;
    public final String count;

    /**
     * Create a new FilterItem
     *
     * @param direct True if the item is offered but not applied
     * @param title Title (e.g. shown in filter chips)
     * @param color Color
     */
    public FilterItem(boolean direct, String title, String color) {
        this(direct, title, color, null);
    }

    /**
     * Create a new filter item
     *
     * @param direct True if the item is offered but not applied
     * @param title Title (e.g. shown in filter chips)
     * @param color Color (e.g. background color of the chip)
     * @param count Number of associated items
     */
    public FilterItem(boolean direct, String title, String color, String count) {
        this.direct = direct;
        this.title = title;
        this.color = color;
        this.count = count;
        this.children = new ArrayList<>();
    }

    /**
     * Add child filters. When this filter is updated, the list of filter items is synced to remove
     * all children.
     * @param children Added children
     */
    public void addChildren(Collection<? extends FilterItem> children) {
        this.children.addAll(children);
    }

    /**
     * Apply this filter item to the specified DataSource.
     *
     * @param source Input
     * @return Output (may be <code>null</code> if a filter could not be applied to the input)
     */
    public abstract DataSource2 applyFilter(final DataSource2 source);

    /**
     * Transform the given data source, this might not actually apply a filter.
     * @param source Input
     * @return Output, may be <code>null</code>
     */
    public abstract DataSource2 transform(final DataSource2 source);

    /**
     * Direct items only apply themselves. Applied items transform the input, then chain each
     * applied child; a child that yields null is skipped so the chain keeps the last good result.
     */
    public DataSource2 applyAll(final DataSource2 input) {
        if (direct) {
            return applyFilter(input);
        } else {
            DataSource2 output = transform(input);
            // A null transform returns null without touching the children.
            if (output != null) {
                for (FilterItem child : children) {
                    if (!child.isDirect()) {
                        DataSource2 childOutput = child.transform(output);
                        if (childOutput != null) {
                            output = childOutput;
                        }
                    }
                }
            }
            return output;
        }
    }

    public List<FilterItem> getChildren() {
        return children;
    }

    public String getColor() {
        return color;
    }

    public String getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasCount() {
        return count != null && !count.isEmpty();
    }

    public boolean isDirect() {
        return direct;
    }

    /**
     * Test if this filter can be applied to a data source.
     * @param input Input data source
     * @return True if applying this filter yields a data source
     */
    public boolean matches(DataSource2 input) {
        // Uses applyFilter for offered items and transform for applied ones, matching applyAll.
        return direct && applyFilter(input) != null || !direct && transform(input) != null;
    }

    public abstract String toQueryString();

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
