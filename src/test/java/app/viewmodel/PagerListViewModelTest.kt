/*
 * Checks that OoiSnippetListViewModel.updateArguments detects a change by the contents of the
 * arguments, not by the Bundle instance passed in.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.gallery2.SnippetListFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PagerListViewModelTest {

    @Test
    fun aListReloadsOnlyWhenItsArgumentsChangeEvenWhenTheSameBundleIsUpdatedInPlace() {
        val model = OoiSnippetListViewModel(RuntimeEnvironment.getApplication())
        val arguments = Bundle()
        model.loadData(arguments)

        // The same empty bundle that loadData got is not a change.
        assertFalse(model.updateArguments(arguments))
        arguments.putAll(SnippetListFragment.newBuilder().setIds(listOf("1001")).buildArguments())
        // The same instance now holds ids 1001 and counts as changed, so the comparison is made
        // against the earlier contents.
        assertTrue(model.updateArguments(arguments))
        // A fresh copy with equal contents is not a change.
        assertFalse(model.updateArguments(Bundle(arguments)))
    }
}
