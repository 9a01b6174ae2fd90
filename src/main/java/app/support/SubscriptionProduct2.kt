package app.support

/** The subscriptions go by [SubscriptionProduct]. */
typealias SubscriptionProduct2 = SubscriptionProduct
