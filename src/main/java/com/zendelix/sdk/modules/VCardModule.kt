/*
 * Declares a module type with no members beyond those of BaseModule.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule

interface VCardModule : BaseModule
