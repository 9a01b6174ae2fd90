/*
 * Guards for fragment transactions: each returns false once the host or its fragment manager is
 * destroyed or has saved state, so callers can skip commits that would throw.
 */
@file:JvmName("FragmentExtensionsKt")

package app.extensions

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Checks the child manager, not the manager that holds this fragment.
 */
fun Fragment.canExecuteTransaction(): Boolean {
    return context != null
            && !isDetached
            && !isStateSaved
            && !childFragmentManager.isDestroyed
            && !childFragmentManager.isStateSaved
}

fun FragmentActivity.canExecuteTransaction(): Boolean {
    return !isDestroyed
            && !supportFragmentManager.isDestroyed
            && !supportFragmentManager.isStateSaved
}

fun Fragment.canFragmentExecuteTransaction(): Boolean = canExecuteTransaction()

/** Added to its activity and able to commit transactions. */
fun Fragment.isSafe(): Boolean = isAdded && activity != null && canExecuteTransaction()
