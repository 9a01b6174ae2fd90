package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.map.MapTile

// Interleaves the bits of y and x of the tile into a single location key.
private val MapTile.rloc: Long
    get() {
        var rloc = 0L
        var bit = 1L
        var xTemp = x
        var yTemp = y
        var zoomTemp = zoom
        // Only zoom bit pairs are taken, so tile bits above the zoom level are ignored; at zoom 22
        // the key uses 44 bits.
        while (zoomTemp > 0) {
            if (yTemp and 1 != 0) rloc = rloc or bit
            yTemp = yTemp shr 1
            // Each x bit goes one place above the matching y bit. For x=1, y=0 at zoom 1 the key
            // is 2.
            if (xTemp and 1 != 0) rloc = rloc or (bit shl 1)
            xTemp = xTemp shr 1
            bit = bit shl 2
            zoomTemp--
        }
        return rloc
    }

public val ApiLocation.rloc: Long
    get() = MapTile.from(this, 22).rloc

@JvmName("rlocOf")
public fun ApiLocation.getRloc(): Long = rloc
