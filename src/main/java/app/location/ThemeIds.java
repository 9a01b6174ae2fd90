/*
 * Holds the style resource ids of the light and dark themes as constants.
 */
package app.location;

import androidx.annotation.StyleRes;

import com.zendelix.gozo.R;

public final class ThemeIds {

    @StyleRes
    public static final int themeLight = R.style.AmTheme_Light;

    @StyleRes
    public static final int themeDark = R.style.AmTheme_Dark;
}
