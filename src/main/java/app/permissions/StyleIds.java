/*
 * Re-exports a single style resource id from the generated R class.
 */
package app.permissions;

import com.zendelix.showcase.R;

/**
 * Style resource ids.
 */
public final class StyleIds {

    public static final int OA_Button_Map_Search = R.style.OA_Button_Map_Search;
}
