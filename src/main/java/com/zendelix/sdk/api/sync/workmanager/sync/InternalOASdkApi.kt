package com.zendelix.sdk.api.sync.workmanager.sync

/** Marks members meant for the SDK's own use. */
@MustBeDocumented
annotation class InternalOASdkApi
