package app.shell;

/** Same log as {@link app.ui.fragments.Logger2}. */
public final class AppLogger extends app.ui.fragments.Logger2 {
}
