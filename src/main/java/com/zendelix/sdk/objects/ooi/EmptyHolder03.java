/*
 * A final, empty class: it declares no fields, constructors or methods.
 */
package com.zendelix.sdk.objects.ooi;

public final class EmptyHolder03 {
}
