/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.zendelix.sdk.objects.ooi.snippet;

public final class SnippetMarkerSeven {}
