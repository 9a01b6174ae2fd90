package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A copyright notice of a map: a short text and a link to the full notice. Equal entries collapse
 * in a set, so a notice shared by several layers is shown once.
 */
public class AttributionEntry
{
    private final String mShort;
    private final String mLink;

    @JsonCreator
    public AttributionEntry(@JsonProperty("short") String shortText, @JsonProperty("link") String link)
    {
        this.mShort = shortText;
        this.mLink = link;
    }

    public String getShort()
    {
        return mShort;
    }

    public String getLink()
    {
        return mLink;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AttributionEntry)) {
            return false;
        }
        AttributionEntry that = (AttributionEntry) o;
        return Objects.equals(mShort, that.mShort) && Objects.equals(mLink, that.mLink);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mShort, mLink);
    }
}
