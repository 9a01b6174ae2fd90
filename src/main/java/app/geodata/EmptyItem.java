/*
 * A placeholder item with public active and visible flags that both start true; it has no location
 * or details, and it always reports itself as removable and not locked.
 */
package app.geodata;

import android.location.Location;

public class EmptyItem extends Item {
  public boolean active = true, visible = true;

  public boolean isActive() {
    return active;
  }

  public boolean isVisible() {
    return visible;
  }

  @Override
  public Location getLocation() {
    return null;
  }

  @Override
  public Group getDetails() {
    return null;
  }

  public boolean isRemovable() {
    return true;
  }

  public boolean isLocked() {
    return false;
  }
}
