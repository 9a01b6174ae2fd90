package app.ui.fragments;

/** Same log as {@link app.ui.fragments.Logger2}. */
public final class Logger extends app.ui.fragments.Logger2 {
}
