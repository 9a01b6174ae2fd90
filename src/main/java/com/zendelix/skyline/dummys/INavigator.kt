package com.zendelix.skyline.dummys

import app.geodata.Item

/** A navigation of the host app as the skyline screen sees it. */
interface INavigator {
    fun isNavigating(): Boolean
    fun getNextInterestingTarget(): Item?
    fun getDistanceToFinish(): Double
}
