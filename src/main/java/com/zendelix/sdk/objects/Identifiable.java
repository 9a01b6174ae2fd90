package com.zendelix.sdk.objects;

/**
 * An object identified by a string id.
 */
public interface Identifiable {

    String getId();
}
