/*
 * Gives each fragment of this class its own OAX client, created from the application context in
 * onCreate and cancelled in onDestroy.
 */
package app.access

import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.BaseFragment

open class OaxSdkFragment: BaseFragment() {

    lateinit var oa: OAX

    /**
     * Reading this before onCreate throws, because the lateinit oa is only assigned there.
     */
    val oaxClient: OAX get() = oa

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        oa = OAX(requireContext().applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()

        oa.cancel()
    }

}
