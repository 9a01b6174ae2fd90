/*
 * Declares a module whose only own member returns a CmsCommunityAddonModule.
 */
package com.zendelix.sdk.modules.cms

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.modules.community.CmsCommunityAddonModule

interface CmsModule : BaseModule {

    fun communityAddon(): CmsCommunityAddonModule
}
