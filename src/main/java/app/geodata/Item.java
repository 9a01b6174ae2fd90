package app.geodata;

import android.location.Location;

import app.json.JsonField;

/**
 * Base for map items. The defaults are type -1, label "dummy", an empty subtitle and priority 0.
 */
abstract public class Item {
    @JsonField("name") public String name = null;

    public int getType() {
        return -1;
    }
    public String getLabel() {
        return "dummy";
    }
    public String getSubtitle() {
        return "";
    }
    public int getPriority() {
        return 0;
    }

    public abstract Location getLocation();
    public abstract Group getDetails();

    public String getName() {
        return name;
    }
    public boolean isHidden() {
        return false;
    }
    public void setName(String name) {
        this.name = name;
    }
}
