/*
 * Declares the purchase validation calls. Each returns a BaseRequest<Unit>, so a caller learns the
 * outcome from the request itself rather than from a returned value.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest

interface InAppPurchasesModule : BaseModule {

    fun testValidatePurchaseFailure(skuId: String, orderId: String, purchaseToken: String, purchaseId: String, isSubscription: Boolean): BaseRequest<Unit>

    fun testValidatePurchaseOtherFailure(skuId: String, orderId: String, purchaseToken: String, purchaseId: String, isSubscription: Boolean): BaseRequest<Unit>

    fun testValidatePurchaseSuccess(skuId: String, orderId: String, purchaseToken: String, purchaseId: String, isSubscription: Boolean): BaseRequest<Unit>

    /**
     * Unlike the three test variants, this takes a nullable offerId and an ooiId in place of
     * purchaseId.
     */
    fun validatePurchase(skuId: String, orderId: String, purchaseToken: String, offerId: String?, ooiId: String, isSubscription: Boolean): BaseRequest<Unit>
}
