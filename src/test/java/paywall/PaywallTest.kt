package paywall

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.tabs.TabLayout
import com.zendelix.gozo.R
import app.access.UserAccessGate
import app.live.UserProfileLoader
import app.shell.ActivityViewModel
import app.support.BillingViewModel
import app.support.SubscriptionProduct
import com.zendelix.sdk.allFragments
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.signInWithSyncedProfile
import com.zendelix.showcase.StandInServerApplication
import com.zendelix.showcase.mainActivityOpening
import com.zendelix.showcase.navigationButton
import com.zendelix.showcase.saveScreenshot
import com.zendelix.showcase.screenShown
import com.zendelix.showcase.tapView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaywallTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun theProLinkOpensThePaywallWithItsTiersButWithoutTheStoreNothingCanBeBoughtOrGranted() {
        val app = RuntimeEnvironment.getApplication()
        signInWithSyncedProfile(app)
        val activity = mainActivityOpening("zendelix://pro")
        var paywall: PaywallDialogFragment? = null
        // The lambda assigns paywall on each poll and stops once a PaywallDialogFragment exists.
        idleUntil { paywall = allFragments(activity.supportFragmentManager).filterIsInstance<PaywallDialogFragment>().firstOrNull(); paywall != null }
        // The paywall from the server: its title and the tiers' tabs, no longer waiting.
        val view = paywall!!.requireView()
        // The title comes from the server, so the test waits for it before asserting.
        idleUntil { view.findViewById<Toolbar>(R.id.toolbar).title == "Get more out of every trip" }
        assertEquals("Get more out of every trip", view.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(View.GONE, view.findViewById<View>(R.id.waiting_state).visibility)
        val tabs = view.findViewById<TabLayout>(R.id.tab_layout)
        // The two tab labels must equal these two string resources, in order.
        assertEquals(listOf(app.getString(R.string.landingpage_pro_box2_title), app.getString(R.string.proPlus)), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        // Each tier card shows its picture and its icon from the server, not the empty placeholder.
        val empty = (ContextCompat.getDrawable(app, R.drawable.images_empty) as BitmapDrawable).bitmap
        // Gathers every child of each cardviews_holder in the paywall's PaywallContentFragment
        // children; fragments without a view are skipped.
        val cards = { allFragments(paywall!!.childFragmentManager).filterIsInstance<PaywallContentFragment>().mapNotNull { it.view?.findViewById<ViewGroup>(R.id.cardviews_holder) }
            .flatMap { holder -> (0 until holder.childCount).map(holder::getChildAt) } }
        // A card's image counts as shown only if its drawable is a BitmapDrawable whose pixels
        // differ from the placeholder; null or other drawables count as not shown.
        fun shown(card: View, id: Int) = (card.findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap?.takeIf { !it.sameAs(empty) } != null
        // isNotEmpty is checked first because all is true on an empty list.
        idleUntil(100) { cards().isNotEmpty() && cards().all { shown(it, R.id.image) && shown(it, R.id.icon) } }
        assertTrue(cards().all { shown(it, R.id.image) && shown(it, R.id.icon) })
        // An observer that is never removed keeps the profile LiveData active, so its value loads
        // and stays current.
        UserProfileLoader.getInstance(app).observeForever { }
        idleUntil { UserProfileLoader.getInstance(app).value != null }

        // The ActivityViewModel is used through its BillingViewModel type.
        val billing: BillingViewModel = ViewModelProvider(activity).get(ActivityViewModel::class.java)
        val pro = SubscriptionProduct.SUBSCRIPTION_PRO
        val sku = billing.getSkuDetails(pro.getSku(activity), BillingViewModel.PurchaseOption.SUBSCRIPTION, null)
        idleUntil { sku.value != null }
        // Not purchasable, yet the reason is not USER_NOT_LOGGED_IN, so the sign-in is seen.
        assertFalse(sku.value!!.isPurchasable())
        assertNotEquals(BillingViewModel.SkuAvailability.USER_NOT_LOGGED_IN, sku.value!!.availability())

        billing.purchase(activity, pro.getSku(activity), BillingViewModel.PurchaseOption.SUBSCRIPTION, pro.id, null)
        // The purchase attempt must settle back to IDLE with no purchased product.
        idleUntil { billing.getPurchaseState().value == BillingViewModel.PurchaseState.IDLE }
        assertEquals(BillingViewModel.PurchaseState.IDLE, billing.getPurchaseState().value)
        assertNull(billing.getPurchasedProduct().value)
        // The loaded profile must still fail the Pro membership check.
        assertFalse(UserAccessGate.isProMember(UserProfileLoader.getInstance(app).value))

        // The close button (X) at the toolbar's top left closes the paywall as the back key does; the page below stays.
        val below = screenShown<Fragment>(activity)!!
        saveScreenshot(paywall!!.dialog!!.window!!.decorView, "paywall")
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val close = navigationButton(toolbar)
        // The tap lands at the centre of the toolbar's navigation button.
        tapView(close, close.width / 2f, close.height / 2f)
        idleUntil { allFragments(activity.supportFragmentManager).none { it is PaywallDialogFragment } }
        assertTrue(allFragments(activity.supportFragmentManager).none { it is PaywallDialogFragment })
        assertFalse(activity.isFinishing)
        // assertSame requires the very same fragment instance, not a new one of the same type.
        assertSame(below, screenShown<Fragment>(activity))
        assertTrue(below.isResumed)
        saveScreenshot(activity.window.decorView, "below")
    }
}
