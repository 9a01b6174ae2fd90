/*
 * Returns a sponsor advert only for two fixed package names, and only while the current time falls
 * in one of two back-to-back campaign windows bounded by three fixed timestamps; otherwise it
 * returns null.
 */
package com.zendelix.skyline.misc

import android.content.Context
import androidx.annotation.DrawableRes
import com.zendelix.skyline.R
import java.text.SimpleDateFormat
import java.util.Calendar

object VEAdvert {

    data class VEAdvertData(val url: String, @DrawableRes val logo: Int)

    fun getAdvertData(context: Context): VEAdvertData? {
        if (context.packageName !=
            "com.zendelix.Zendelix"
            && context.packageName !=
            "com.zendelix.skylinestandalone"
        ) {
            return null
        }

        /**
         * The Z pattern reads the numeric offset in each string, so the bounds are fixed instants
         * whatever the device time zone.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z")

        val start1 = "2022-08-18T00:00:00 +0200"
        val end1 = "2022-09-19T00:00:00 +0200"
        val end2 = "2022-10-19T00:00:00 +0200"

        val firstStartDate = dateFormat.parse(start1)
        val firstEndDate = dateFormat.parse(end1)
        val secondEndDate = dateFormat.parse(end2)

        val currentDate = Calendar.getInstance().time

        /**
         * The checks are strict: the exact start instant shows the first advert, and both the
         * first and the second end instants show the second.
         */
        if (currentDate.before(firstStartDate)) {
            // start campaign not yet active
            return null
        } else if (currentDate.after(secondEndDate)) {
            // campaign already over
            return null
        } else if (currentDate.before(firstEndDate)) {
            // first campaign active
            return VEAdvertData(
                "https://www.tour-portal.example/en/partner/sponsor/66861119/?i=66861119",
                R.drawable.advert_adidas
            )
        } else {
            // second campaign active
            return VEAdvertData(
                "https://www.tour-portal.example/en/challenge/sponsor-challenge/66998566/",
                R.drawable.advert_adidas
            )
        }
    }
}
