/*
 * Builds and runs purchase-validation requests: validatePurchase opens a session-based request,
 * posts a JSON description of a Google Play Billing purchase with the session token in the
 * headers, and turns the parsed answer into success or a failure. The three test methods use the
 * same session wrapper but send nothing. Each blocks for five seconds and then yields a fixed
 * success or failure, so callers can exercise both outcomes. Every request here uses the
 * DONT_CACHE policy.
 */
package com.zendelix.sdk.api.iap

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.InAppPurchasesModule
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.transformResult
import okhttp3.Request

class InAppPurchasesApi(oa: OAX, configuration: Configuration) : BaseApiX(
    oa,
    configuration
), InAppPurchasesModule {

    /**
     * A new options object is built on each read, and validatePurchase passes it to
     * createBaseRequest.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .policy(CachingOptions.Policy.DONT_CACHE)
            .build()

    /**
     * All arguments and the session are ignored. After the delay the result is always replaced by
     * a ValidatePurchaseException whose cause is an ApiException, the same type validatePurchase
     * reports for an unexpected answer.
     */
    override fun testValidatePurchaseFailure(
        skuId: String,
        orderId: String,
        purchaseToken: String,
        purchaseId: String,
        isSubscription: Boolean
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOAX()) { session ->
            getOAX().util().block {
                try {
                    // Blocks the calling thread inside util().block for 5000 ms. An interrupt is
                    // only printed, and the fixed result still follows.
                    Thread.sleep(5000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
            .transformResult { _ ->
                Result.failure(
                    ValidatePurchaseException(
                        "Test-Purchase not valid",
                        ApiException("Test error message")
                    )
                )
            }
    }

    /**
     * Works like testValidatePurchaseFailure but ends with a plain ApiException, the kind of error
     * validatePurchase passes on when the request itself fails.
     */
    override fun testValidatePurchaseOtherFailure(
        skuId: String,
        orderId: String,
        purchaseToken: String,
        purchaseId: String,
        isSubscription: Boolean
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOAX()) { session ->
            getOAX().util().block<Void> {
                try {
                    Thread.sleep(5000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                // A block typed to Void needs an explicit value, and null is the only one it can
                // return.
                null
            }
        }
            .transformResult { _ ->
                Result.failure(ApiException("Some other error"))
            }
    }

    /**
     * Waits as long as the failure variants, then replaces the result with success.
     */
    override fun testValidatePurchaseSuccess(
        skuId: String,
        orderId: String,
        purchaseToken: String,
        purchaseId: String,
        isSubscription: Boolean
    ): BaseRequest<Unit> {
        return RequestFactory.createSessionBasedRequest(getOAX()) {
            getOAX().util().block {
                try {
                    Thread.sleep(5000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
            .transformResult { Result.success(Unit) }
    }

    override fun validatePurchase(
        skuId: String,
        orderId: String,
        purchaseToken: String,
        offerId: String?,
        ooiId: String,
        isSubscription: Boolean
    ): BaseRequest<Unit> {
        // The session's token authorizes the POST. The inner request is typed to
        // ValidatePurchaseAnswer for both answer and content, and its result is mapped to Unit or
        // an error here.
        return RequestFactory.createSessionBasedRequest(getOAX()) { session ->
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createValidatePurchaseRequest(
                        skuId,
                        orderId,
                        purchaseToken,
                        offerId,
                        ooiId,
                        isSubscription,
                        session.token
                    ),
                    object : TypeReference<Response<ValidatePurchaseAnswer, ValidatePurchaseAnswer>>() {},
                    defaultCachingOptions
                )
            )
                .transformResult { answer ->
                    if (answer.isSuccess) {
                        // Valid only with exactly one content entry and no errors
                        val contents = answer.getOrNull()?.contents
                        // Example: contents with one entry and errors empty or absent gives
                        // success. Two entries, no entries, missing contents or any error gives
                        // ValidatePurchaseException, whose cause is null here because
                        // exceptionOrNull() of a successful Result is null.
                        if (contents != null && contents.size == 1 &&
                            answer.getOrNull()?.errors.isNullOrEmpty()
                        ) Result.success(Unit)
                        else Result.failure(
                            ValidatePurchaseException(
                                "Purchase not valid",
                                answer.exceptionOrNull()
                            )
                        )
                    } else {
                        // The request's own exception is passed through unchanged.
                        Result.failure(
                            answer.exceptionOrNull() ?: ApiException("Unknown failure processing validatePurchase request")
                        )
                    }
                }
        }
    }

    private fun createValidatePurchaseRequest(
        skuId: String,
        orderId: String,
        purchaseToken: String,
        offerId: String?,
        ooiId: String,
        isSubscription: Boolean,
        userToken: String
    ): Request {
        // The path is purchase/{ooiId} followed by subscribe for subscriptions or buy otherwise.
        // orderId is sent both as the tid query parameter and as transactionId in the body.
        val ub = getBaseUriBuilder()
            .appendPath("purchase")
            .appendPath(ooiId) // ooiId
            .appendQueryParameter("tid", orderId)
        when (isSubscription) {
            true -> ub.appendPath("subscribe")
            false -> ub.appendPath("buy")
        }

        // Build content: platform, productId (skuId), transactionId (orderId), purchaseToken, isSandbox and the optional offerId
        val data = ObjectMappers.getSharedMapper().createObjectNode()
            .put("platform", Subscription.Platform.GOOGLE_PLAY_BILLING.mRawValue)
            .put("productId", skuId)
            .put("transactionId", orderId)
            .put("purchaseToken", purchaseToken)
            .put("isSandbox", false)
            .apply {
                // When offerId is null the key is left out entirely rather than written as a JSON
                // null.
                offerId?.let { put("offerId", it) }
            }

        // Headers are built from the session's user token, which validatePurchase passes in.
        val httpHeaders = RequestFactory.createHeaders(userToken)
        return createHttpPost(ub, httpHeaders, data)
    }
}
