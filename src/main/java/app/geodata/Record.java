/*
 * A record that pairs a title, source, index and label type with an optional location and a sparse
 * map of numeric values keyed by integer. putValue creates the map on its first write.
 */
package app.geodata;

import android.location.Location;

import java.util.HashMap;

public class Record extends Item {
  public String title, source;
  public int index = 0;
  public int labelType = 0;

  public int getLabelType() {
    return labelType;
  }

  public HashMap<Integer, Double> values = null;
  public Location location = null;

  @Override
  public Location getLocation() {
    return location;
  }

  @Override
  public Group getDetails() {
    return null;
  }

  public double getValue(int idx) {
    // NaN marks a missing value; for example, after putValue(3, 2.5), getValue(3) gives 2.5 while
    // getValue(4) gives NaN, and every index gives NaN before any write.
    return (values==null)? Double.NaN: (values.get(idx)==null)? Double.NaN: values.get(idx);
  }

  public String getTitle() {
    return title;
  }

  public String getSource() {
    return source;
  }

  public int getIndex() {
    return index;
  }

  public void setLocation(Location location) {
    this.location = location;
  }

  public void putValue(int idx, double value) {
    if(values == null) {
      values = new HashMap<>();
    }
    values.put(idx, value);
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public void setIndex(int index) {
    this.index = index;
  }
}
