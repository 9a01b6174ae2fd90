/*
 * Extends CommunityModule with access to a filter module and to the incentives module.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.modules.community.CommunityFilterModule
import com.zendelix.sdk.modules.community.CommunityModule

interface CommunityModuleX : CommunityModule {

    fun filterX(): CommunityFilterModule

    fun incentives(): CommunityIncentivesModule
}
