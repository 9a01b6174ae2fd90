/*
 * Turns attribution HTML into an ordered set of linked items and renders them back as plain text.
 * Builder.build joins the non-empty HTML fragments and constructs the instance. It then calls
 * init, which parses the HTML with Android's Html and walks every URLSpan. Each span whose URL
 * passes both filters becomes an AttributionItem holding the span's text and URL. buildText later
 * joins the item titles with " / ". The filter and symbol flags are final, so they are fixed
 * before parsing begins; a bare constructor call without init leaves items empty.
 */
package app.attribution;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Parses attribution HTML into a set of linked attribution items, optionally dropping restricted links and the
 * Mapbox about link, and optionally prefixing the text with a copyright symbol.
 */
public class Attribution {

    public static class Builder {

        /**
         * Held as a weak reference and handed to the Attribution unchanged; nothing shown here
         * reads it.
         */
        public final WeakReference<Context> contextRef;

        public String[] attributions;
        public boolean keepRestricted = true;
        public boolean noCopyrightSymbol = true;
        public boolean keepMapboxAbout = true;

        public Builder(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        /**
         * The order matters: the constructor only stores the fields, and init is what fills items.
         * Skipping init would return an Attribution with no items.
         */
        public Attribution build() {
            if (attributions == null) {
                throw new IllegalStateException("Using builder without providing attribution data");
            }
            String joined = joinAttributions(attributions);
            Attribution attribution = new Attribution(contextRef, joined, keepRestricted, noCopyrightSymbol, keepMapboxAbout);
            attribution.init();
            return attribution;
        }

        /**
         * Concatenates with no separator and skips empty entries. For example {"<a href=x>A</a>",
         * "", "<a href=y>B</a>"} becomes "<a href=x>A</a><a href=y>B</a>". A null element would
         * throw NullPointerException at isEmpty.
         */
        public final String joinAttributions(String[] attributions) {
            StringBuilder sb = new StringBuilder();
            for (String s : attributions) {
                if (!s.isEmpty()) sb.append(s);
            }
            return sb.toString();
        }

        /**
         * Sets the attribution links, non-empty entries are joined together
         *
         * @param attributions string of attributions
         * @return builder
         */
        public Builder setAttributions(String... attributions) {
            // Stores the caller's array itself, so changes the caller makes to it before build are
            // seen by build.
            this.attributions = attributions;
            return this;
        }

        /**
         * Sets whether a "©" prefix symbol is shown in the attribution text
         *
         * @param showNoCopyrightSymbol {@code true} if not shown, otherwise {@code false}
         * @return builder
         */
        public Builder setNoCopyrightSymbol(boolean showNoCopyrightSymbol) {
            // true means the "©" prefix is left out of buildText and kept inside item titles;
            // false means buildText adds "© " and stripCopyrightPrefix removes it from each title.
            this.noCopyrightSymbol = showNoCopyrightSymbol;
            return this;
        }

        /**
         * Sets whether restricted attribution links are kept (default: true). If not kept, they are filtered out.
         *
         * @param keep Keep the restricted attribution links or not
         * @return builder
         */
        public Builder setKeepRestricted(boolean keep) {
            this.keepRestricted = keep;
            return this;
        }
    }

    public final String text;
    public final boolean keepRestricted;
    public final boolean noCopyrightSymbol;
    public final boolean keepMapboxAbout;
    /**
     * Insertion-ordered, so items follow span order in the HTML, and an item equal to one already
     * present, as judged by AttributionItem's equals, is dropped.
     */
    public final Set<AttributionItem> items = new LinkedHashSet<>();

    public final WeakReference<Context> contextRef;

    public Attribution(WeakReference<Context> contextRef, String text,
            boolean keepRestricted, boolean noCopyrightSymbol, boolean keepMapboxAbout) {
        this.contextRef = contextRef;
        this.text = text;
        this.keepRestricted = keepRestricted;
        this.noCopyrightSymbol = noCopyrightSymbol;
        this.keepMapboxAbout = keepMapboxAbout;
    }

    /**
     * FROM_HTML_MODE_LEGACY is available only from API level 24.
     */
    public static Spanned parseHtml(String attribution) {
        return Html.fromHtml(attribution, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * withLinks false uses getTitle, true uses getAlternativeTitle. With the symbol shown and
     * items A, B the result is "© A / B". With no items it is "© " or "".
     */
    public String buildText(boolean withLinks) {
        StringBuilder sb = new StringBuilder();
        if (!noCopyrightSymbol) sb.append("© ");
        int i = 0;
        for (AttributionItem item : items) {
            i++;
            String s;
            if (!withLinks) {
                s = item.getTitle();
            } else {
                s = item.getAlternativeTitle();
            }
            sb.append(s);
            // The counter is compared with the set size so the separator goes only between items,
            // never after the last one.
            if (i != items.size()) sb.append(" / ");
        }
        return sb.toString();
    }

    public Set<AttributionItem> getItems() {
        return items;
    }

    /**
     * A URL is kept only if it passes both the restricted-link filter and the about-link filter.
     */
    public final boolean isAllowedUrl(String url) {
        return isNotRestricted(url) && isNotMapboxAbout(url);
    }

    public final boolean isNotRestricted(String url) {
        // Membership in RESTRICTED_LINKS is an exact string match, so this filter applies only
        // when keepRestricted is false.
        return keepRestricted || !AttributionItem.RESTRICTED_LINKS.contains(url);
    }

    public final boolean isNotMapboxAbout(String url) {
        // This is an exact comparison, so a variant such as the URL without its trailing slash is
        // not filtered.
        return keepMapboxAbout || !url.equals("https://www.mapbox.com/about/maps/");
    }

    public void init() {
        parseAttribution();
    }

    /**
     * Copies the characters between the span's start and end out of the builder. For "<a href=u>©
     * OSM</a>" with the symbol shown, the span covers "© OSM" and the method returns "OSM".
     */
    public final String readSpanText(SpannableStringBuilder ssb, URLSpan u) {
        int start = ssb.getSpanStart(u);
        int end = ssb.getSpanEnd(u);
        char[] dest = new char[end - start];
        ssb.getChars(start, end, dest, 0);
        String value = String.valueOf(dest);
        value = stripCopyrightPrefix(value);
        return value;
    }

    public final void parseAttribution() {
        Spanned sp = parseHtml(this.text);

        // The cast depends on Html.fromHtml returning a SpannableStringBuilder; any other Spanned
        // would throw ClassCastException here.
        SpannableStringBuilder ssb = (SpannableStringBuilder) sp;
        // Collects every URLSpan across the whole parsed text; each one is then tested and added
        // in the order returned.
        URLSpan[] spans = ssb.getSpans(0, sp.length(), URLSpan.class);
        for (URLSpan u : spans) {
            addSpanIfAllowed(ssb, u);
        }
    }

    public final void addSpanIfAllowed(SpannableStringBuilder ssb, URLSpan u) {
        String url = u.getURL();
        if (isAllowedUrl(url)) {
            String value = readSpanText(ssb, u);
            items.add(new AttributionItem(value, url));
        }
    }

    public final String stripCopyrightPrefix(String value) {
        // Strips the prefix only when buildText adds its own "© ", which keeps the symbol from
        // appearing twice. substring(2) removes exactly the two characters "© ".
        return !noCopyrightSymbol && value.startsWith("© ") ? value.substring(2, value.length()) : value;
    }

}
