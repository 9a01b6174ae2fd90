/*
 * Contract for views that fill their displayed value from a data collector bundle, using the given
 * formatter.
 */
package view.datacollector

import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import app.units.format.FormatterFactory

interface TextValueBinder {
    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, dataCollectorBundle: DataCollectorBundle)
}
