package app.attribution;

import java.util.Arrays;
import java.util.List;

/** One attribution link of a map style: its title and url; feedback links are restricted. */
public class AttributionItem {
    public static final List<String> RESTRICTED_LINKS = Arrays.asList(
            "https://www.mapbox.com/feedback/",
            "https://www.mapbox.com/map-feedback/",
            "https://apps.mapbox.com/feedback/");

    private final String title;
    private final String url;

    public AttributionItem(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    /** The short form of the title, e.g. "OSM" for "OpenStreetMap". */
    public String getAlternativeTitle() {
        return title.equals("OpenStreetMap") ? "OSM" : title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AttributionItem)) return false;
        AttributionItem other = (AttributionItem) o;
        return title.equals(other.title) && url.equals(other.url);
    }

    @Override
    public int hashCode() {
        return 31 * title.hashCode() + url.hashCode();
    }
}
