/*
 * Single-method contract for drawing content from the SDK, image loader, formatters and an
 * optional current user.
 */
package app.action

import app.units.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User

fun interface Renderer {
    fun render(sdk: OAX, glideRequests: GlideRequests, formatterFactory: FormatterFactory, currentUser: User?)
}
