/*
 * Declares an empty final class with no members or behavior.
 */
package com.zendelix.sdk.objects.project;

public final class ProjectMarker {
}
