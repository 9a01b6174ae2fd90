/*
 * Sends skyline user events to Firebase Analytics through one shared instance. initialize must run
 * first: until it does, the instance is null and each event method does nothing, since every call
 * goes through a safe call.
 */
package com.zendelix.skyline

import android.app.Application
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import tracking.TrackingInitializer

/**
 * Class holding the methods to send analytics event to firebase
 *
 */
object Analytics {

    private var firebaseAnalytics: FirebaseAnalytics? = null

    @JvmStatic
    fun initialize(application: Application) {
        TrackingInitializer.initialize(application.applicationContext)
        firebaseAnalytics = FirebaseAnalytics.getInstance(application)
        firebaseAnalytics?.setAnalyticsCollectionEnabled(true)
    }

    @JvmStatic
    fun userEnteredSkyline() {
        firebaseAnalytics?.logEvent("skyline_entered", null)
    }

    @JvmStatic
    fun userAppliedFilters(filters: ArrayList<String>) {
        firebaseAnalytics?.let {
            val bundle = Bundle()
            // Filter names go out as a string list under item_list, and no bundle is built while
            // analytics is unset.
            bundle.putStringArrayList("item_list", filters)
            it.logEvent("skyline_filters_applied", bundle)
        }
    }

    @JvmStatic
    fun userTookSkylinePhoto() {
        firebaseAnalytics?.logEvent("skyline_photo_taken", null)
    }

    @JvmStatic
    fun userSharedSkylinePhoto() {
        firebaseAnalytics?.logEvent("skyline_photo_shared", null)
    }
}
