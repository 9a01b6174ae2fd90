/*
 * Re-exports a single theme attribute resource id from the generated R class.
 */
package app.permissions;

import com.zendelix.showcase.R;

/**
 * Theme attribute resource ids.
 */
public final class ThemeAttrs {

    public static final int oaColorTextboxBackground = R.attr.oaColorTextboxBackground;
}
