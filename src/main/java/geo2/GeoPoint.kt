/*
 * Holds a coordinate with an optional altitude and optional descriptive text fields. Only
 * GeoPoint's own code can set the text fields, so callers fill them through the nested Builder,
 * whose build() copies them onto a new point. A missing altitude is stored as NaN rather than
 * null, and hasAltitude tests for that. isValid checks latitude and longitude against their
 * inclusive ranges.
 */
package geo2

import android.location.Location

class GeoPoint(val latitude: Double, val longitude: Double, val altitude: Double) {

    /**
     * Altitude is read from the Location only when it reports one; otherwise NaN marks it as
     * absent.
     */
    constructor(location: Location) : this(
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = if (location.hasAltitude()) location.altitude else Double.NaN
    )

    var title: String? = null
        private set
    var description: String? = null
        private set
    var address: String? = null
        private set
    var phone: String? = null
        private set
    var website: String? = null
        private set
    var email: String? = null
        private set
    var url: String? = null
        private set
    var note: String? = null
        private set

    fun hasAltitude(): Boolean = !altitude.isNaN()

    fun isValid(): Boolean {
        // The ranges are inclusive, so latitude 90.0 passes and 90.1 fails. A NaN coordinate also
        // fails, because every comparison with NaN is false.
        return ((-90.0..90.0).contains(latitude) && (-180.0..180.0).contains(longitude))
    }

    companion object {
        fun builder(latitude: Double, longitude: Double) = Builder(latitude, longitude)
    }

    class Builder(
            private val latitude: Double,
            private val longitude: Double,
            private val altitude: Double = Double.NaN
    ) {
        private var title: String? = null
        private var description: String? = null
        private var address: String? = null
        private var phone: String? = null
        private var website: String? = null
        private var email: String? = null
        private var url: String? = null
        private var note: String? = null

        fun setTitle(title: String?): Builder = apply { this.title = title }
        fun setDescription(description: String?): Builder = apply { this.description = description }
        fun setAddress(address: String?): Builder = apply { this.address = address }
        fun setPhone(phone: String?): Builder = apply { this.phone = phone }
        fun setWebsite(website: String?): Builder = apply { this.website = website }
        fun setEmail(email: String?): Builder = apply { this.email = email }
        fun setUrl(url: String?): Builder = apply { this.url = url }
        fun setNote(note: String?): Builder = apply { this.note = note }

        fun build(): GeoPoint {
            // Inside apply, `this` is the new GeoPoint and this@Builder is the builder. Each text
            // field is copied across, and fields that were never set stay null.
            return GeoPoint(latitude, longitude, altitude).apply {
                this.title = this@Builder.title
                this.description = this@Builder.description
                this.address = this@Builder.address
                this.phone = this@Builder.phone
                this.website = this@Builder.website
                this.email = this@Builder.email
                this.url = this@Builder.url
                this.note = this@Builder.note
            }
        }
    }
}
