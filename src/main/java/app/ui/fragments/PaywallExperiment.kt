package app.ui.fragments

import androidx.fragment.app.FragmentManager

/** Fragment-manager helper: the tag of the fragment added last (the one on top). */
object PaywallExperiment {
    @JvmStatic
    fun getTopFragmentTag(fragmentManager: FragmentManager): String? = fragmentManager.fragments.lastOrNull()?.tag
}
