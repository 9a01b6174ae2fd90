package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A paid map feature: the id maps refer to and the name of the product that unlocks it.
 */
public class PayFeature
{
    private final String mId;
    private final String mName;

    @JsonCreator
    public PayFeature(@JsonProperty("id") String id, @JsonProperty("name") String name)
    {
        this.mId = id;
        this.mName = name;
    }

    public String getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }
}
