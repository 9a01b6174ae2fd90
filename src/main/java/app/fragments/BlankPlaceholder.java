/*
 * Empty final class with no members and no behavior.
 */
package app.fragments;

public final class BlankPlaceholder {
}
