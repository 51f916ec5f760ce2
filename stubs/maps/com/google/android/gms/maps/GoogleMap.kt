// Stand-in for the Google Maps SDK (com.google.android.gms.maps), which needs Google Play services:
// no registry serves it and Robolectric lacks it. Only the members MainActivity calls. Nothing is
// drawn; GoogleMap keeps what was added so that the start and the tests can read it.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate(val bounds: LatLngBounds, val padding: Int)

object CameraUpdateFactory {
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds, padding)
}

class GoogleMap {
    val markers = mutableListOf<MarkerOptions>()
    val polylines = mutableListOf<PolylineOptions>()
    var camera: CameraUpdate? = null
        private set

    fun addMarker(options: MarkerOptions) {
        markers.add(options)
    }

    fun moveCamera(update: CameraUpdate) {
        camera = update
    }

    fun addPolyline(options: PolylineOptions) {
        polylines.add(options)
    }
}

/**
 * A Fragment with an empty view; the map is handed to the callback on the main thread, after loadMillis
 * (a test sets it to have the map arrive late, as a real one may while it loads).
 */
class SupportMapFragment : Fragment() {
    val googleMap = GoogleMap()

    companion object {
        var loadMillis = 0L
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).postDelayed({ callback.onMapReady(googleMap) }, loadMillis)
    }
}
