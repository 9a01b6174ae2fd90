/*
 * Filter item for a map content option, titled by its category; it leaves data sources unchanged
 * and only contributes a type query string.
 */
package app.filter;

import com.zendelix.sdk.objects.ooi.MapContentOption;

import app.occupancy.DataSource2;

public class MapContentFilter extends FilterItem
{
	public final MapContentOption option;

	public MapContentFilter(MapContentOption option, boolean isDirect)
	{
		super(isDirect, option.getCategory().getTitle(), null);
		this.option = option;
	}

	/**
	 * Both applyFilter and transform return the given source itself.
	 */
	@Override
	public DataSource2 applyFilter(DataSource2 dataSource2)
	{
		return dataSource2;
	}

	@Override
	public DataSource2 transform(DataSource2 dataSource2)
	{
		return dataSource2;
	}

	@Override
	public String toQueryString()
	{
		return "type=".concat(option.getName());
	}

	public MapContentOption getOption()
	{
		return option;
	}
}
