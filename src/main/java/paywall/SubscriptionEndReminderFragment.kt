/*
 * Shows a reminder that a subscription ended and offers to resubscribe to a SKU passed as a
 * fragment argument. create puts the SKU id into the arguments, and onCreate reads it back,
 * throwing when the fragment has no arguments at all. onCreateView inflates the layout, routes
 * both buttons to onClick and records through SubscriptionReminder that the reminder was shown.
 */
package paywall

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import kotlin.jvm.JvmStatic

import com.zendelix.gozo.R

import app.binding.LayoutHolder
import app.settings.SubscriptionReminder
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.MapContainerFragment

class SubscriptionEndReminderFragment : MapContainerFragment(), View.OnClickListener {

    /**
     * Resubscribe button
     */
    private var resubscribeButton: Button? = null

    /**
     * Close button
     */
    private var closeButton: Button? = null

    /**
     * Sku we want to resubscribe to
     */
    private  lateinit var skuId: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getString(ARG_SKU_ID)?.let { id ->
                skuId = id
            }
        } ?: let {
            throw IllegalArgumentException("Must not be started without skuId argument")
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_subscription_end_reminder_module, inflater, container)

        resubscribeButton = holder.view.findViewById(R.id.button_resubscribe)
        closeButton = holder.view.findViewById(R.id.button_close)


        resubscribeButton?.setOnClickListener(this)
        closeButton?.setOnClickListener(this)

        //Disable force dark for this view on API 29+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            holder.view.isForceDarkAllowed = false
        }

        markInsetsDirty(holder.view)

        // The reminder counts as shown as soon as its view is created, before the user presses
        // either button.
        SubscriptionReminder(holder.view.context).markReminderShown()
        return holder.view
    }

    companion object {

        /**
         * Shared key: create writes the SKU id under it and onCreate reads it back.
         */
        private const val ARG_SKU_ID = "sku_id"

        /**
         * Create a new subscription end reminder fragment
         * @param skuId the sku id to resubscribe to
         */
        @JvmStatic
        fun create(skuId: String): SubscriptionEndReminderFragment {
            val result = SubscriptionEndReminderFragment()
            val args = Bundle()
            args.putString(ARG_SKU_ID, skuId)
            result.arguments = args
            return result
        }

    }

    override fun onClick(view: View?) {
        if (view == null) {
            return
        }
        // The close button and the resubscribe button both leave this screen through
        // handleNavigationBack.
        if (view == closeButton){
            handleNavigationBack()
        }
        if (view == resubscribeButton) {
            // The Play Store subscriptions intent is built from requireContext before
            // handleNavigationBack runs, and it is started only after the reminder has been
            // dismissed.
            val intent = IntentFactory.createPlayStoreSubscriptionsIntent(requireContext(), skuId)
            handleNavigationBack()
            startActivity(intent)
        }
    }

}
