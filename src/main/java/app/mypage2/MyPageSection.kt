package app.mypage2

import app.units.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Binds the user, or none when signed out, with its sync status, or a for-you answer; the answer
 * and the listener may be null.
 */
interface MyPageSection {
    fun bindUser(oax: OAX, glideRequests: GlideRequests, formatterFactory: FormatterFactory, user: User?, syncStatus: SyncStatus)
    fun bindForYouAnswer(oax: OAX, glideRequests: GlideRequests, formatterFactory: FormatterFactory, answer: ForYouAnswer?)
    fun setActionListener(listener: ActionListener?)
}
