package app.map2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.map.MapTile;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;

/**
 * Tile lists of raster configurations, by configuration name: a tile outside the bounds is not
 * available (NO), a tile inside the bounds that the list ("tiles": ["z/x/y", ...]) does not cover
 * has no data (EMPTY). A tile of a higher zoom is covered by a listed parent tile.
 */
public final class TileListRegistry {

    public enum Availability {YES, NO, EMPTY}

    private static final class Entry {
        final HttpUrl url;
        final BoundingBox bounds;
        volatile Set<String> tiles;

        Entry(HttpUrl url, BoundingBox bounds) {
            this.url = url;
            this.bounds = bounds;
        }
    }

    private static final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private TileListRegistry() {
    }

    public static void register(HttpUrl tileListUrl, String name, BoundingBox bounds) {
        if (name == null) {
            return;
        }
        Entry existing = entries.get(name);
        if (existing == null || !existing.url.equals(tileListUrl)) {
            entries.put(name, new Entry(tileListUrl, bounds));
        }
    }

    public static Availability check(OAX oaxClient, MapTile tile, String name) {
        Entry entry = entries.get(name);
        if (entry == null) {
            return Availability.YES;
        }
        if (entry.bounds != null && entry.bounds.isValid() && !entry.bounds.intersects(tile.getBoundingBox())) {
            return Availability.NO;
        }
        Set<String> tiles = entry.tiles;
        if (tiles == null) {
            ObjectNode list = oaxClient.util().tileList(entry.url).sync();
            if (list == null) {
                return Availability.YES;
            }
            tiles = new HashSet<>();
            for (JsonNode node : list.path("tiles")) {
                tiles.add(node.asText());
            }
            entry.tiles = tiles;
        }
        for (int zoom = tile.getZoom(); zoom >= 0; zoom--) {
            int shift = tile.getZoom() - zoom;
            if (tiles.contains(zoom + "/" + (tile.getX() >> shift) + "/" + (tile.getY() >> shift))) {
                return Availability.YES;
            }
        }
        return Availability.EMPTY;
    }
}
