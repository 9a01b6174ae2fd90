/*
 * Declares an empty final class with no fields, methods or subclasses.
 */
package com.zendelix.sdk.objects.project;

public final class EmptyMarkerA {}
