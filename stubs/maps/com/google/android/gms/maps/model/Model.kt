// Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model): only the
// members MainActivity calls, keeping what was set so that the start and the tests can read it.
package com.google.android.gms.maps.model

/**
 * Unlike the SDK's LatLng, which clamps latitude to -90..90 and wraps longitude into -180..180,
 * this stub keeps both values as given.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng) = apply { points.add(point) }

        fun build() = LatLngBounds(
            LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude })
        )
    }
}

class BitmapDescriptor(val hue: Float)

object BitmapDescriptorFactory {
    const val HUE_RED = 0f
    const val HUE_GREEN = 120f

    fun defaultMarker(hue: Float) = BitmapDescriptor(hue)
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String) = apply { this.title = title }
    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = 0
        private set
    var width = 0f
        private set
    var geodesic = false
        private set

    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
    fun geodesic(geodesic: Boolean) = apply { this.geodesic = geodesic }
}
