/*
 * Re-exports one color resource id from the generated R class for this package.
 */
package app.permissions;

import com.zendelix.showcase.R;

/**
 * Color resource ids.
 */
public final class ColorIds {

    public static final int OAColorOAFonts = R.color.OAColorOAFonts;
}
