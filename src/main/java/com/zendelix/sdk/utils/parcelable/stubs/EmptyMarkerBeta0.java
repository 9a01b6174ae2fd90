/*
 * Declares a final class with no members besides its implicit default constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

public final class EmptyMarkerBeta0 {}
