package com.zendelix.sdk.api.iap

import com.zendelix.sdk.api.ApiException

/**
 * Thrown by [InAppPurchasesModule.validatePurchase] if the API call was successful but
 * the response JSON was unexpected.
 */
class ValidatePurchaseException(message: String? = null, throwable: Throwable? = null) : ApiException(message, throwable)
