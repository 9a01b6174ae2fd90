package com.zendelix.sdk.objects;

/**
 * An object that can tell whether it holds the data it needs to be used.
 */
public interface Validatable {

    boolean isValid();
}
