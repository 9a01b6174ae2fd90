package util

import androidx.fragment.app.Fragment

/** True while the fragment is attached to a running activity and not being removed. */
val Fragment.isAlive: Boolean
    get() = isAdded && !isRemoving && !isDetached && activity?.isFinishing == false
