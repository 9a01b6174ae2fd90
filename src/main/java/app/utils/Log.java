package app.utils;

/** Same log as {@link app.ui.fragments.Logger2}. */
public final class Log extends app.ui.fragments.Logger2 {
}
