/*
 * Provides a bare map-container screen that dials an emergency number whenever the view model
 * emits one. The view model is obtained in onCreate, and onActivityCreated subscribes to it, so
 * that order must hold for the lateinit field to be set. The view is an empty View whose insets
 * are marked dirty. Each emission first calls handleNavigationBack and then starts a dial intent.
 */
package app.shell

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.showcase.api.viewmodel.EmergencyCallViewModel
import com.zendelix.showcase.framework.MapContainerFragment

class EmergencyCallFragment : MapContainerFragment() {

    private lateinit var viewModel: EmergencyCallViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(EmergencyCallViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val rootView = View(inflater.context)

        markInsetsDirty(rootView)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.getEmergencyNumber().observe(
                lifecycleOwner,
                Observer<EmergencyCallViewModel.EmergencyNumber> { emergencyNumber ->
                    dialEmergencyNumber(emergencyNumber)
                }
        )
    }

    private fun dialEmergencyNumber(emergencyNumber: EmergencyCallViewModel.EmergencyNumber?) {
        handleNavigationBack()

        val emergencyNumberIntent = Intent(Intent.ACTION_DIAL)

        // The emergency number wins; the medical number is used only when emergency is null, and
        // if both are null the dial intent is started without data.
        emergencyNumber?.emergency?.let { emergencyNumber ->
            emergencyNumberIntent.data = Uri.parse("tel:$emergencyNumber")
        } ?: emergencyNumber?.medical?.let { medicalNumber ->
            emergencyNumberIntent.data = Uri.parse("tel:$medicalNumber")
        }

        requireActivity().startActivity(emergencyNumberIntent)
    }
}
