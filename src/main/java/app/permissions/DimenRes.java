/*
 * Re-exports two dimension resource ids from the generated R class for this package.
 */
package app.permissions;

import com.zendelix.showcase.R;

/**
 * Dimension resource ids.
 */
public final class DimenRes {

    public static final int mapToolbarIconSize = R.dimen.mapToolbarIconSize;
    public static final int snackbarMargin = R.dimen.snackbarMargin;
}
