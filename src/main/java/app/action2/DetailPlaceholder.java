/*
 * Declares an empty final class with no members that cannot be subclassed.
 */
package app.action2;

public final class DetailPlaceholder {}
