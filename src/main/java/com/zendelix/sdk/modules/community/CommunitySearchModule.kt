/*
 * Gives community search its own type by extending SearchModule without adding members.
 */
package com.zendelix.sdk.modules.community

import com.zendelix.sdk.modules.SearchModule

interface CommunitySearchModule : SearchModule
