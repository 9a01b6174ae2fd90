/*
 * Final class with only an empty public no-argument constructor.
 */
package com.zendelix.sdk;

public final class Placeholder {

    public Placeholder() {

    }
}
