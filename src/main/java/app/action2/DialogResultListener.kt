/*
 * Reacts to the approve and cancel buttons of the knowledge-page slider dialogs, telling the
 * dialogs apart by fragment tag. Approving opens what the dialog introduces: the skyline screen, a
 * buddy selection or viewer for the sending and watching dialogs, or the audio guide screen.
 * Cancelling only records that a dialog was seen or should be suppressed. Both callbacks return
 * early when the wrapped fragment cannot run a transaction, and a tag that matches none of the
 * four constants does nothing.
 */
package app.action2

import com.zendelix.gozo.R
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.pelvanix.PelvaNixDialogs
import com.zendelix.showcase.framework.BaseFragment
import app.fennolio.AudioGuidePreferences
import app.fragments.AudioGuideFragment
import app.settings.DialogSettings
import app.settings.OnboardingSettings
import app.extensions.canExecuteTransaction

class DialogResultListener(private val baseFragment: BaseFragment) : KnowledgePageSliderDialogFragment.SliderListener {

    override fun onOpenRequested(fragment: KnowledgePageSliderDialogFragment) {
        if (!baseFragment.canExecuteTransaction()) return

        // Each constant calls equals on the tag, so a null tag matches no branch and nothing
        // happens.
        when {
            // Skyline onboarding dialog has been approved
            DIALOG_SKYLINE_ONBOARDING.equals(fragment.tag) -> {
                // The onboarding flag is set on approval just as on cancellation, so both outcomes
                // record the dialog as shown.
                OnboardingSettings(baseFragment.requireContext()).apply { setOnboardingShown(true) }

                val context = baseFragment.requireContext()
                // Analytics is turned on only if the fragment has an activity, the
                // firebase__enabled boolean resource is true and analytics is enabled for the
                // application. The activity check comes first, so resources and requireActivity
                // are not reached without an activity.
                val useAnalytics = (baseFragment.activity != null
                        && baseFragment.resources.getBoolean(R.bool.firebase__enabled)
                        && Analytics2.isAnalyticsEnabled(baseFragment.requireActivity().application))

                baseFragment.startActivity(IntentFactory.createSkylineIntent(context, useAnalytics))
            }
            // PelvaNix dialog has been approved
            DIALOG_PELVANIX_SENDING_KNOWLEDGEPAGES.equals(fragment.tag) -> {
                PelvaNixDialogs.showBuddySelection(baseFragment, null, true)
            }
            DIALOG_PELVANIX_WATCHING_KNOWLEDGEPAGES.equals(fragment.tag) -> {
                PelvaNixDialogs.showPelvaNixView(baseFragment, true)
            }
            // AudioGuide knowledge pages dialog has been approved
            DIALOG_AUDIOGUIDE_ONBOARDING.equals(fragment.tag) -> {
                // The knowledge pages are marked as shown before the audio guide screen opens.
                AudioGuidePreferences(baseFragment.requireContext()).setKnowledgePagesShown(true)
                baseFragment.delegate.openFragmentWithTransitions(AudioGuideFragment.newInstance(), null)
            }
        }
    }

    override fun onCloseRequested(fragment: KnowledgePageSliderDialogFragment) {
        if (!baseFragment.canExecuteTransaction()) return

        when {
            // Skyline onboarding dialog has been cancelled
            DIALOG_SKYLINE_ONBOARDING.equals(fragment.tag) -> {
                OnboardingSettings(baseFragment.requireContext()).apply { setOnboardingShown(true) }
            }
            // PelvaNix dialog has been cancelled
            DIALOG_PELVANIX_SENDING_KNOWLEDGEPAGES.equals(fragment.tag) ||
                    DIALOG_PELVANIX_WATCHING_KNOWLEDGEPAGES.equals(fragment.tag) -> {
                // Both PelvaNix dialogs share one suppression key, so closing either one
                // suppresses both.
                DialogSettings(baseFragment.requireContext()).suppressDialog("pelvanix_knowledgepages")
            }
            // AudioGuide knowledge pages dialog has been cancelled
            DIALOG_AUDIOGUIDE_ONBOARDING.equals(fragment.tag) -> {
                // Cancelling marks the knowledge pages as shown, just as approving does.
                AudioGuidePreferences(baseFragment.requireContext()).setKnowledgePagesShown(true)
            }
        }
    }

    companion object {
        const val DIALOG_SKYLINE_ONBOARDING = "dialog_skyline_onboarding"
        const val DIALOG_PELVANIX_SENDING_KNOWLEDGEPAGES = "dialog_bubbybeacon_sending_knowledgepages"
        const val DIALOG_PELVANIX_WATCHING_KNOWLEDGEPAGES = "dialog_bubbybeacon_watching_knowledgepages"
        const val DIALOG_AUDIOGUIDE_ONBOARDING = "dialog_audioguide_onboarding"
    }
}
