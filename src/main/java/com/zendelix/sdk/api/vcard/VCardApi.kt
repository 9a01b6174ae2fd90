/*
 * Provides VCardModule on top of BaseApiX and adds no members of its own.
 */
package com.zendelix.sdk.api.vcard

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.modules.VCardModule

internal class VCardApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), VCardModule
