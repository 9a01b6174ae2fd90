package com.zendelix.showcase.framework

import androidx.fragment.app.Fragment
import collections.CollectionUtils2
import app.ui.fragments.Logger2
import app.extensions.canExecuteTransaction

/**
 * Intercepts the back press and passes it on to nested fragments.
 *
 * Make sure called fragments conform to the [BackPressHandler] interface.
 * Use [BackPressDispatcher.dispatchBackPress] to pass on the back press to the children.
 */
interface BackPressHandler {

    /**
     * Requests this fragment to consume the back press event.
     *
     * (Remember to check if this fragment has been added to the host activity
     * using [Fragment.isAdded] to validate the non-null value of activity.)
     *
     * @return `true` if the event has been consumed to prevent the default
     * handling.
     */
    fun consumeBackPress(): Boolean

    companion object BackPressDispatcher {

        /**
         * Gives the access to the child fragments until one of them returns `true`.
         * If none does, the child back stack is popped when it has entries.
         *
         * @return `true` if one of the child fragments consumed the back press or the
         * child back stack was popped, otherwise `false`.
         */
        fun dispatchBackPress(fragment: Fragment): Boolean {
            Logger2.log(BackPressDispatcher::class.java.name, "onBackPressed()")

            // Detached fragments have no usable child manager, and a transaction after the state
            // is saved would throw, so nothing is dispatched and the press falls through to the
            // default handling.
            if (fragment.isAdded && fragment.canExecuteTransaction()) {
                // Only direct children that implement the interface are asked, in the manager's
                // order; the first one returning true stops the loop.
                CollectionUtils2.toList(
                    fragment
                        .childFragmentManager
                        .fragments
                        .mapNotNull { childFragment ->
                            childFragment.takeIf { it.parentFragment === fragment }
                                ?.let { it as? BackPressHandler }
                        }
                )
                    .forEach { handler ->
                        if (handler.consumeBackPress()) {
                            Logger2.log(
                                BackPressDispatcher::class.java.name,
                                "onBackPressed() child fragment consumed the back press"
                            )
                            return true
                        }
                    }

                Logger2.log(
                    BackPressDispatcher::class.java.name,
                    "onBackPressed() no child fragment consumed the back press"
                )

                // Checked again because a child's handler may have changed the fragment's state; a
                // fragment being removed does not pop its children.
                if (fragment.canExecuteTransaction() && !fragment.isRemoving && fragment.childFragmentManager.backStackEntryCount > 0) {
                    Logger2.log(
                        BackPressDispatcher::class.java.name,
                        "onBackPressed() has back stack entries <- consumed the back press"
                    )

                    // The pop is asynchronous, but the press counts as consumed as soon as it is
                    // requested.
                    fragment.childFragmentManager.popBackStack()
                    return true
                }
            }

            // Also reached when the fragment is not added or cannot run transactions.
            return false
        }
    }
}
