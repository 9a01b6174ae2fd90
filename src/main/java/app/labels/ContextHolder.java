package app.labels;

import android.content.Context;
import android.location.Location;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.geodata.Item;
import app.geodata.Point2;
import cache.DiskCache;
import geo.TileRectangle;
import rx.Observable;
import util.CancelToken;

/**
 * The skyline's label tiles: which tiles cover an area, storing them for offline use and loading
 * the labels of an area. Stored tiles are read first, others come from the network. A tile holds
 * one label a line: type, latitude, longitude and name, separated by tabs.
 */
public class ContextHolder {
  private static final double TILE_DEGREES = 0.1;
  private static ContextHolder instance;

  private final OfflineLabelSource offline = new OfflineLabelSource();
  private final NetworkLabelSource network = new NetworkLabelSource();

  public static synchronized ContextHolder getInstance() {
    if (instance == null) {
      instance = new ContextHolder();
    }
    return instance;
  }

  public void init(Context context) {
    LabelTileManager.getInstance().setContext(context);
  }

  public void register(Context context) {
    init(context);
  }

  /** Deletes the stored and cached label tiles. */
  public void clear() {
    Context context = LabelTileManager.getInstance().getContext();
    if (context != null) {
      new DiskCache(context.getFilesDir().getAbsolutePath() + "/skylinelabels/").clear();
    }
    offline.clear();
    DiskCache cache = LabelTileManager.getInstance().getDiskCache();
    if (cache != null) {
      cache.clear();
    }
    LabelTileManager.getInstance().memoryCache.clear();
  }

  /** The names of all label tiles touching the rectangle. */
  public static List<String> getTileNamesForRectangle(TileRectangle rectangle) {
    List<String> names = new ArrayList<>();
    int north = (int) Math.floor(rectangle.northLatitude / TILE_DEGREES);
    int east = (int) Math.floor(rectangle.eastLongitude / TILE_DEGREES);
    for (int row = (int) Math.floor(rectangle.southLatitude / TILE_DEGREES); row <= north; row++) {
      for (int column = (int) Math.floor(rectangle.westLongitude / TILE_DEGREES); column <= east; column++) {
        names.add("labels_" + row + "_" + column);
      }
    }
    return names;
  }

  /** Stores the named tiles for offline use (stored ones again only with force); one result a tile. */
  public Observable<Boolean> syncTiles(Collection<String> tileNames, final boolean force, final CancelToken token) {
    return Observable.from(new ArrayList<>(tileNames))
        .takeWhile(name -> token == null || !token.isCancelled())
        .concatMap(name -> offline.ensureTileCached(name, force, token));
  }

  /**
   * Adds the labels within bounds of the enabled types (a type missing from types is enabled, a
   * null map enables all) that target does not hold yet; emits the number added once done.
   */
  public Observable<Integer> loadLabelsInBounds(final Collection<Item> target, final TileRectangle bounds,
                                                final Map<Integer, Boolean> types, final CancelToken token) {
    if (bounds == null) {
      return Observable.just(0);
    }
    return Observable.from(getTileNamesForRectangle(bounds))
        .concatMap(name -> {
          String[] parts = name.split("_");
          double mlat = (Integer.parseInt(parts[1]) + 0.5) * TILE_DEGREES;
          double mlon = (Integer.parseInt(parts[2]) + 0.5) * TILE_DEGREES;
          return offline.loadTile(name, mlon, mlat, token)
              .concatMap(tile -> tile != null ? Observable.just(tile) : network.loadTile(name, mlon, mlat, token));
        })
        .map(tile -> {
          int added = 0;
          if (tile == null || !tile.isValid()) {
            return added;
          }
          for (Label label : read(tile)) {
            Boolean enabled = types == null ? null : types.get(label.type);
            Location location = label.getLocation();
            if ((enabled == null || enabled) && bounds.contains(location.getLatitude(), location.getLongitude())
                && !target.contains(label)) {
              target.add(label);
              added++;
            }
          }
          return added;
        })
        .reduce(0, Integer::sum);
  }

  private static List<Label> read(LabelTile tile) {
    List<Label> labels = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tile.getFile()), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        String[] fields = line.split("\t", 4);
        if (fields.length == 4) {
          try {
            labels.add(new Label(Integer.parseInt(fields[0].trim()), Double.parseDouble(fields[1]), Double.parseDouble(fields[2]), fields[3].trim()));
          } catch (NumberFormatException ignored) {
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return labels;
  }

  /** One label of a tile. */
  public static class Label extends Point2 {
    final int type;

    Label(int type, double latitude, double longitude, String name) {
      this.type = type;
      this.latitude = latitude;
      this.longitude = longitude;
      this.name = name;
    }

    @Override
    public int getType() {
      return type;
    }

    @Override
    public String getLabel() {
      return name;
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Label && ((Label) other).type == type && ((Label) other).latitude == latitude
          && ((Label) other).longitude == longitude && Objects.equals(((Label) other).name, name);
    }

    @Override
    public int hashCode() {
      return Objects.hash(type, latitude, longitude, name);
    }
  }
}
