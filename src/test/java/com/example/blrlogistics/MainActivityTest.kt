/*
 * Drives MainActivity under Robolectric against StubServer, whose accounts and places files decide
 * every response. The tests check what the app shows and keeps: trip card texts, toasts, saved
 * UserPrefs keys, what the stub GoogleMap recorded, the polyline decoder and the intent the trip
 * card starts. Start's launch stores the login values and waits until requests and posted work
 * have ended, so assertions read a settled screen. StubServer is started once per JVM, so a test
 * that changes shared state (the proxy port, the map's load delay, the places file) restores it in
 * finally.
 */
package com.example.blrlogistics

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.example.blrlogistics.Start.Companion.launch
import com.example.blrlogistics.Start.Companion.map
import com.example.blrlogistics.Start.Companion.settle
import com.example.blrlogistics.Start.Companion.texts
import com.example.blrlogistics.Start.Companion.toasts
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val koramangala = LatLng(12.9352, 77.6245)
    private val airport = LatLng(13.1986, 77.7066)

    @Test
    fun withoutLoginDataNoRequestIsMade() {
        // start returns the server that is already running, so equal request counts before and
        // after launch show that launch sent nothing.
        val requests = StubServer.start().requestCount
        launch()
        assertEquals(listOf("User data not found. Please log in again."), toasts())
        assertEquals(requests, StubServer.start().requestCount)
    }

    @Test
    fun latestTripIsShownAndSaved() {
        // The values are stored under permissions, account_id and reg_id, in that order.
        val activity = launch("driver", "BLR001", "REG1001")
        assertEquals(
            listOf(
                "\uD83D\uDE97 Vehicle: Toyota Innova (SUV)",
                "\uD83D\uDC68\u200D\u2708 Driver: Suresh Gowda",
                "\uD83D\uDCCD Route: Koramangala \u27A1\uFE0F Kempegowda International Airport",
                "\u23F0 Time: 06:00 AM - 07:15 AM",
                "\uD83D\uDCB0 Fee: \u20B91200"
            ),
            texts(activity.findViewById(R.id.tripCard))
        )
        // Besides the card, the latest trip's id and batch are expected in UserPrefs.
        val prefs = activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        assertEquals("T-102", prefs.getString("latest_trip_unique_id", null))
        assertEquals("Batch B-07", prefs.getString("course_batch", null))
    }

    @Test
    fun tripChecksEndAsTheCodeSays() {
        // Toasts from earlier launches in the same test stay in the shown list, so each case reads
        // only the last one.
        fun check(account: String, reg: String, toast: String, vehicle: String) {
            val activity = launch("driver", account, reg)
            assertEquals(toast, toasts().last())
            assertEquals(vehicle, activity.findViewById<TextView>(R.id.vehicleName).text.toString())
        }
        check("BLR002", "REG1002", "No trip data available", "No trips available")
        check("BLR003", "REG1003", "No trips found in data array", "No trips available")
        // A reg_id that matches no account makes StubServer answer Response "Invalid user", which
        // the app reports as not OK.
        check("BLR001", "WRONG", "API error: Response not OK", "No trips available")
        // A trip without start_date still fills the vehicle line, while a missing fee leaves that
        // text empty.
        check("BLR004", "REG1004", "Missing start_date field in trip 0", "\uD83D\uDE97 Vehicle: Mahindra Bolero (SUV)")
        check("BLR005", "REG1005", "Error parsing trip: Missing field: fee", "")

        val port = StubServer.start().port
        // Closing the ServerSocket frees a port that nothing listens on, so routing HTTPS through
        // it makes the request fail with a network error.
        System.setProperty("https.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        try {
            launch("driver", "BLR001", "REG1001")
            assertTrue(toasts().last(), toasts().last().startsWith("Network error: "))
        } finally {
            // The real port is put back because later tests in this JVM reach the same server
            // through it.
            System.setProperty("https.proxyPort", port.toString())
        }
    }

    @Test
    fun mapShowsMarkersCameraAndRoute() {
        // The stub map keeps each MarkerOptions and PolylineOptions it is given, in call order.
        val map = map(launch("driver", "BLR001", "REG1001"))
        assertEquals(listOf("Start Point", "End Point"), map.markers.map { it.title })
        assertEquals(listOf(koramangala, airport), map.markers.map { it.position })
        assertEquals(
            listOf(BitmapDescriptorFactory.HUE_GREEN, BitmapDescriptorFactory.HUE_RED),
            map.markers.map { it.icon?.hue }
        )
        // Koramangala lies southwest of the airport on both axes (12.9352 < 13.1986, 77.6245 <
        // 77.7066), so the two points are exactly the bounds' corners.
        assertEquals(LatLngBounds(koramangala, airport), map.camera?.bounds)
        assertEquals(100, map.camera?.padding)
        val route = map.polylines.single()
        // StubServer's directions answer encodes only origin and destination, so the decoded route
        // has just these two points.
        assertEquals(listOf(koramangala, airport), route.points)
        assertEquals(Color.BLUE, route.color)
        assertEquals(10f, route.width)
        assertTrue(route.geodesic)

        // A map that arrives after both points still gets the markers and the route.
        SupportMapFragment.loadMillis = 60_000
        try {
            val activity = launch("driver", "BLR001", "REG1001")
            // With a 60 s delay, the map callback hasn't run when settle returns, so nothing has
            // been drawn yet.
            assertTrue(map(activity).markers.isEmpty())
            // Advancing the paused main looper by the delay fires the posted onMapReady, and
            // settle then runs whatever that posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SupportMapFragment.loadMillis))
            val late = map(settle(activity))
            assertEquals(map.markers.map { it.position }, late.markers.map { it.position })
            assertEquals(route.points, late.polylines.single().points)
        } finally {
            SupportMapFragment.loadMillis = 0
        }
    }

    @Test
    fun unknownPlaceEndsInGeocodingToast() {
        val places = StubServer.places
        // With only Koramangala in the places file, geocoding the airport name gets ZERO_RESULTS.
        StubServer.places = File.createTempFile("places", ".json").apply {
            writeText("""{"Koramangala": {"lat": 12.9352, "lng": 77.6245}}""")
            deleteOnExit()
        }
        try {
            val map = map(launch("driver", "BLR001", "REG1001"))
            assertEquals("Geocoding end point failed: ZERO_RESULTS", toasts().last())
            // The failed end point leaves the map with no markers and no route.
            assertTrue(map.markers.isEmpty() && map.polylines.isEmpty())
        } finally {
            StubServer.places = places
        }
    }

    @Test
    fun decodePolyFollowsTheEncodedPolylineRule() {
        // The activity is built without setup, so decodePoly runs without onCreate and without any
        // request.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // "A" is 65, minus 63 gives 2, which is even, so +1, giving 0.00001. "@" is 64, minus 63
        // gives 1, which is odd, so ~(1 shr 1) = -1, giving -0.00001.
        assertEquals(listOf(LatLng(0.00001, -0.00001)), activity.decodePoly("A@"))
        // Multi-chunk and negative values, deltas summed from point to point.
        assertEquals(
            listOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95), LatLng(43.252, -126.453)),
            activity.decodePoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@")
        )
    }

    @Test
    fun tappingTheTripCardOpensCourseActivity() {
        val activity = launch("driver", "BLR001", "REG1001")
        activity.findViewById<View>(R.id.tripCard).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CourseActivity::class.java.name, intent.component?.className)
        // The extras are compared as one whole map, so an added or a missing key fails the test as
        // well.
        assertEquals(
            mapOf(
                "unique_id" to "T-102", "course_batch" to "Batch B-07", "start_point" to "Koramangala",
                "drop_point" to "Kempegowda International Airport", "vehicle_name" to "Toyota Innova",
                "driver_name" to "Suresh Gowda", "start_time" to "06:00 AM", "drop_time" to "07:15 AM", "fee" to "1200"
            ),
            intent.extras?.keySet()?.associateWith { intent.getStringExtra(it) }
        )
    }

    @Test
    fun tappingThePhoneLogoSaysCallsAreComingSoon() {
        // No login data is stored, so this also shows that the phone logo works without trip data.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.phoneLogo).performClick()
        assertEquals("Phone call feature coming soon!", toasts().last())
    }
}
