/*
 * Callback that derives tile server options from the given base options.
 */
package mapmodule;

import com.mapbox.mapboxsdk.util.TileServerOptions;

public interface TileServerConfigurer {

    TileServerOptions configure(TileServerOptions baseOptions);
}
