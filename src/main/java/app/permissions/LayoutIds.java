/*
 * Re-exports two layout resource ids from the generated R class for use in this package.
 */
package app.permissions;

import com.zendelix.showcase.R;

/**
 * Layout resource ids.
 */
public final class LayoutIds {

    public static final int program_content = R.layout.program_content;
    public static final int include_route_elevation = R.layout.include_route_elevation;
}
