/*
 * Shows the newest trip for the logged-in user and plots its route on a map. onCreate reads stored
 * credentials and posts them to a trip endpoint. The response callback picks the trip with the
 * greatest start_date, fills the text views, saves two of its values in preferences and passes its
 * start and drop addresses to geocodeAddress. That method geocodes both addresses in parallel;
 * once both succeed, drawRouteAndMarkers places markers, frames the camera and requests a route,
 * and decodePoly turns the route's encoded polyline into points for a line. Network callbacks run
 * off the main thread, so view and map changes are posted through runOnUiThread, and the
 * drawWhenMapReady flag covers coordinates that arrive before the map does.
 */
package com.example.blrlogistics

import android.content.Intent
import android.content.SharedPreferences
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Implements OnMapReadyCallback so the map fragment can hand back its GoogleMap asynchronously;
 * until that happens, map is uninitialized and must be checked with isInitialized before use.
 */
class MainActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Assigned only in onMapReady; reading it earlier throws, which is why drawRouteAndMarkers
     * tests ::map.isInitialized first.
     */
    private lateinit var map: GoogleMap
    private lateinit var vehicleName: TextView
    private lateinit var driverName: TextView
    private lateinit var route: TextView
    private lateinit var timing: TextView
    private lateinit var fee: TextView
    private lateinit var tripCard: CardView
    /**
     * One client is shared by the trip request, both geocoding lookups and the directions request,
     * so they share its dispatcher and connection pool.
     */
    private val client = OkHttpClient()
    /**
     * Holds the "UserPrefs" file: the credentials read by fetchTripData and the trip identifiers
     * it writes back after a successful parse.
     */
    private lateinit var sharedPref: SharedPreferences
    /**
     * Written by the start-point geocoding callback on an OkHttp thread and read by
     * drawRouteAndMarkers; it stays null until that lookup succeeds, and drawing returns early
     * while either point is null.
     */
    private var startLatLng: LatLng? = null
    /**
     * Same role for the drop point, set by the second geocoding callback.
     */
    private var endLatLng: LatLng? = null
    /** Set on the main thread when both points were known before the map; onMapReady then draws. */
    private var drawWhenMapReady = false

    /**
     * The order of steps matters: preferences and views must be bound before fetchTripData runs,
     * because its validation branch and its response callbacks read and write them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)

        vehicleName = findViewById(R.id.vehicleName)
        driverName = findViewById(R.id.driverName)
        route = findViewById(R.id.route)
        timing = findViewById(R.id.timing)
        fee = findViewById(R.id.fee)
        tripCard = findViewById(R.id.tripCard)

        // The cast throws if the layout's map fragment is missing or of another type. getMapAsync
        // returns at once; onMapReady comes later on the main thread, possibly after the trip and
        // geocoding requests have already finished.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // Runs on every onCreate, so a recreated activity sends a fresh request and rebuilds the
        // card and map from scratch.
        fetchTripData()
    }

    /**
     * Stores the map and replays the drawing only if drawRouteAndMarkers already had both points
     * but found no map; if the points are not known yet, the geocoding callbacks draw later
     * instead.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        if (drawWhenMapReady) drawRouteAndMarkers()
    }

    /**
     * Posts the stored permissions, account_id and reg_id as a form and shows the trip with the
     * greatest start_date. Each outcome, including missing credentials, no trips, a non-OK reply
     * and parse failures, ends in a toast on the main thread; only a parsed trip sets the card's
     * click listener and starts geocoding.
     */
    private fun fetchTripData() {
        // A fixed endpoint; the credentials travel in the POST body rather than in the URL.
        val url = "https://logistics-api.example/Transport_Controller/get_transport"
        // Retrieve user data from SharedPreferences
        val permissions = sharedPref.getString("permissions", "") ?: ""
        // A null from getString is folded into "", so one isEmpty test covers both a missing key
        // and a stored empty value.
        val account_id = sharedPref.getString("account_id", "") ?: ""
        val reg_id = sharedPref.getString("reg_id", "") ?: ""

        // Validate user data
        if (permissions.isEmpty() || account_id.isEmpty() || reg_id.isEmpty()) {
            // fetchTripData is called from onCreate, so this block already runs on the main thread
            // and runOnUiThread executes it immediately.
            runOnUiThread {
                Toast.makeText(
                    this@MainActivity,
                    "User data not found. Please log in again.",
                    Toast.LENGTH_LONG
                ).show()
                Log.e(
                    "MainActivity",
                    "Missing user data: permissions=$permissions, account_id=$account_id, reg_id=$reg_id"
                )
            }
            // Returning here sends no request, and the trip views keep whatever text the layout
            // gave them.
            return
        }

        // Prepare POST body
        val requestBody = FormBody.Builder()
            .add("permissions", permissions)
            .add("account_id", account_id)
            .add("reg_id", reg_id)
            .build()

        // Create POST request
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        // Use OkHttp for async request
        client.newCall(request).enqueue(object : Callback {
            // Called on an OkHttp background thread for transport failures such as no connection
            // or a timeout; replies with an HTTP error status come to onResponse instead.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "Network error: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                    Log.e("MainActivity", "Network error in fetchTripData", e)
                }
            }

            // Runs on an OkHttp background thread and reads the whole body into a string. The HTTP
            // status code is not checked, so the body alone decides which branch runs.
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    Log.d("MainActivity", "API Response: $responseBody")
                    try {
                        val jsonObj = JSONObject(responseBody)
                        // getString throws if "Response" is absent; the outer catch reports that
                        // as a JSON parsing error.
                        if (jsonObj.getString("Response") == "OK") {
                            // Handle case where data is False or empty array
                            val dataField = jsonObj.get("data")
                            // The server reports no trips either as the string "False" in data or
                            // as an empty array; both branches reset the card to the same
                            // placeholder text.
                            if (dataField is String && dataField == "False") {
                                runOnUiThread {
                                    Toast.makeText(
                                        this@MainActivity,
                                        "No trip data available",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    vehicleName.text = "No trips available"
                                    driverName.text = ""
                                    route.text = ""
                                    timing.text = ""
                                    fee.text = ""
                                }
                                // This return leaves onResponse itself, not just the posted block,
                                // so no further parsing happens.
                                return
                            }

                            // Throws if data is neither an array nor the string "False", for
                            // example an object or some other string; the outer catch turns that
                            // into a parsing-error toast.
                            val dataArray = jsonObj.getJSONArray("data")
                            if (dataArray.length() == 0) {
                                runOnUiThread {
                                    Toast.makeText(
                                        this@MainActivity,
                                        "No trips found in data array",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    vehicleName.text = "No trips available"
                                    driverName.text = ""
                                    route.text = ""
                                    timing.text = ""
                                    fee.text = ""
                                }
                                return
                            }

                            // Find the trip with the latest start_date
                            var latestTrip: JSONObject? = null
                            // Start dates are compared as plain strings, character by character,
                            // so which trip wins follows string order rather than parsed dates.
                            var latestStartDate = ""
                            for (i in 0 until dataArray.length()) {
                                // A non-object element throws here and aborts the whole loop into
                                // the outer catch, unlike a missing start_date, which only skips
                                // that trip.
                                val trip = dataArray.getJSONObject(i)
                                // A trip without a readable start_date is reported and skipped, so
                                // one bad entry does not hide the others.
                                val startDate = try {
                                    trip.getString("start_date")
                                } catch (e: Exception) {
                                    runOnUiThread {
                                        Toast.makeText(
                                            this@MainActivity,
                                            "Missing start_date field in trip $i",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        Log.e("MainActivity", "Missing start_date in trip $i", e)
                                    }
                                    continue
                                }
                                // The null test lets the first readable trip win even against the
                                // empty starting value; later trips replace it only when strictly
                                // greater, so ties keep the earlier entry. Example: start dates
                                // "b", "c", "c" select index 1.
                                if (latestTrip == null || startDate > latestStartDate) {
                                    latestTrip = trip
                                    latestStartDate = startDate
                                }
                            }

                            // latestTrip can be null here only when the array was non-empty and
                            // every element lacked start_date.
                            if (latestTrip != null) {
                                runOnUiThread {
                                    // The chosen trip is read on the main thread. Any exception in
                                    // this block, including a missing field, is caught just below,
                                    // and views already set before the failure keep their new
                                    // text.
                                    try {
                                        // Validate required fields
                                        val requiredFields = listOf(
                                            "vehicle_name", "v_type", "driver_name", "start_point",
                                            "drop_point", "start_time", "drop_time", "fee",
                                            "unique_id", "course_batch"
                                        )
                                        // Presence is checked before any view changes, so a
                                        // missing key fails before the card is touched; has() also
                                        // returns true for a key whose value is JSON null.
                                        for (field in requiredFields) {
                                            if (!latestTrip.has(field)) {
                                                throw Exception("Missing field: $field")
                                            }
                                        }

                                        // Each label is a Unicode escape prefix followed by values
                                        // from the trip; getString also accepts numeric JSON
                                        // values and returns their string form.
                                        vehicleName.text =
                                            "\uD83D\uDE97 Vehicle: ${latestTrip.getString("vehicle_name")} (${latestTrip.getString("v_type")})"
                                        driverName.text =
                                            "\uD83D\uDC68\u200D\u2708 Driver: ${latestTrip.getString("driver_name")}"
                                        route.text =
                                            "\uD83D\uDCCD Route: ${latestTrip.getString("start_point")} \u27A1\uFE0F ${
                                                latestTrip.getString("drop_point")
                                            }"
                                        timing.text =
                                            "\u23F0 Time: ${latestTrip.getString("start_time")} - ${
                                                latestTrip.getString("drop_time")
                                            }"
                                        fee.text = "\uD83D\uDCB0 Fee: \u20B9${latestTrip.getString("fee")}"

                                        // These two values are saved to preferences and also
                                        // passed to CourseActivity, so they stay available after
                                        // this screen is gone.
                                        val uniqueId = latestTrip.getString("unique_id")
                                        val courseBatch = latestTrip.getString("course_batch")

                                        // Store unique_id and course_batch in SharedPreferences
                                        sharedPref.edit()
                                            .putString("latest_trip_unique_id", uniqueId).apply()
                                        // Each apply() updates the in-memory preferences at once
                                        // and writes to disk in the background; the two separate
                                        // edits are written independently.
                                        sharedPref.edit().putString("course_batch", courseBatch)
                                            .apply()

                                        // The raw address strings, not the decorated label text,
                                        // go to geocodeAddress and into the intent.
                                        val startPoint = latestTrip.getString("start_point")
                                        val dropPoint = latestTrip.getString("drop_point")

                                        // Geocode addresses
                                        geocodeAddress(startPoint, dropPoint)

                                        // The failure paths set no listener, so only a fully
                                        // parsed trip makes the card open CourseActivity; a later
                                        // successful response replaces this listener.
                                        tripCard.setOnClickListener {
                                            val intent =
                                                Intent(this@MainActivity, CourseActivity::class.java)
                                            intent.putExtra("unique_id", uniqueId)
                                            intent.putExtra("course_batch", courseBatch)
                                            intent.putExtra("start_point", startPoint)
                                            intent.putExtra("drop_point", dropPoint)
                                            // vehicle_name through fee are read from the JSON
                                            // again at click time, so the extras hold the raw
                                            // values without the label prefixes.
                                            intent.putExtra(
                                                "vehicle_name",
                                                latestTrip.getString("vehicle_name")
                                            )
                                            intent.putExtra(
                                                "driver_name",
                                                latestTrip.getString("driver_name")
                                            )
                                            intent.putExtra(
                                                "start_time",
                                                latestTrip.getString("start_time")
                                            )
                                            intent.putExtra(
                                                "drop_time",
                                                latestTrip.getString("drop_time")
                                            )
                                            intent.putExtra(
                                                "fee",
                                                latestTrip.getString("fee")
                                            )
                                            startActivity(intent)
                                        }
                                    } catch (e: Exception) {
                                        // This catch is already on the main thread, so the toast
                                        // is shown directly.
                                        Toast.makeText(
                                            this@MainActivity,
                                            "Error parsing trip: ${e.message}",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        Log.e("MainActivity", "Error parsing trip data", e)
                                    }
                                }
                            } else {
                                // Reached only when the array had entries but none had a readable
                                // start_date.
                                runOnUiThread {
                                    Toast.makeText(
                                        this@MainActivity,
                                        "No valid trip data found",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    Log.e("MainActivity", "No valid trip data after filtering")
                                }
                            }
                        } else {
                            // A reply whose Response is anything but "OK" clears the card the same
                            // way as an empty trip list.
                            runOnUiThread {
                                Toast.makeText(
                                    this@MainActivity,
                                    "API error: Response not OK",
                                    Toast.LENGTH_LONG
                                ).show()
                                vehicleName.text = "No trips available"
                                driverName.text = ""
                                route.text = ""
                                timing.text = ""
                                fee.text = ""
                            }
                        }
                    } catch (e: Exception) {
                        // Catches malformed JSON, missing keys and wrong types in the top-level
                        // parsing. Errors inside the posted trip block are handled by that block's
                        // own catch, since the block runs later on the main thread.
                        runOnUiThread {
                            Toast.makeText(
                                this@MainActivity,
                                "JSON parsing error: ${e.message}",
                                Toast.LENGTH_LONG
                            ).show()
                            Log.e("MainActivity", "JSON parsing error", e)
                        }
                    }
                } else {
                    // A missing body only produces a toast; the views keep their previous text.
                    runOnUiThread {
                        Toast.makeText(
                            this@MainActivity,
                            "Empty response from API",
                            Toast.LENGTH_LONG
                        ).show()
                        Log.e("MainActivity", "Empty response body")
                    }
                }
            }
        })
    }

    /**
     * Starts two independent geocoding requests, one per address. Each callback stores its
     * coordinate and increments a shared counter, and only the callback that brings the count to 2
     * draws the route. A null body on either lookup is dropped without a message.
     */
    private fun geocodeAddress(startAddress: String, endAddress: String) {
        // The same key resource is used for the geocoding and directions requests and is read each
        // time they are built.
        val apiKey = getString(R.string.google_maps_api_key)
        // URLEncoder applies form encoding, so spaces become '+' and characters such as '&' are
        // escaped, which keeps the whole address in the single address parameter.
        val startGeocodeUrl =
            "https://maps.googleapis.com/maps/api/geocode/json?address=${URLEncoder.encode(startAddress, "UTF-8")}&key=$apiKey"
        val endGeocodeUrl =
            "https://maps.googleapis.com/maps/api/geocode/json?address=${URLEncoder.encode(endAddress, "UTF-8")}&key=$apiKey"

        // Both lookups run in parallel; the route is drawn once both points are known
        val geocodedCount = AtomicInteger(0)

        // Geocode start point
        client.newCall(Request.Builder().url(startGeocodeUrl).build()).enqueue(object : Callback {
            // Runs on an OkHttp thread; the log call is made there, and only the toast is posted
            // to the main thread.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("MainActivity", "Geocoding start point failed: ${e.message}")
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "Failed to geocode start point: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Like every callback here, this runs on an OkHttp thread, so the toasts below are
            // posted through runOnUiThread.
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    try {
                        val jsonObj = JSONObject(responseBody)
                        // The geocoding reply carries a status string; any value other than "OK",
                        // such as when nothing matched, goes to the else branch, which shows that
                        // status.
                        if (jsonObj.getString("status") == "OK") {
                            // Only the first result is used; an empty results array makes
                            // getJSONObject(0) throw, and the catch reports it as a parse error.
                            val location = jsonObj.getJSONArray("results")
                                .getJSONObject(0)
                                .getJSONObject("geometry")
                                .getJSONObject("location")
                            // The coordinate is assigned before incrementAndGet, and the atomic
                            // increment makes that write visible to whichever thread later reads a
                            // count of 2.
                            startLatLng = LatLng(location.getDouble("lat"), location.getDouble("lng"))
                            // This counts only successful lookups. A failure, a non-OK status or a
                            // parse error in either call keeps it below 2, so no route is drawn.
                            // Whichever callback succeeds second sees 2 and draws.
                            // Draw route and markers
                            if (geocodedCount.incrementAndGet() == 2 && endLatLng != null) {
                                // Called on this OkHttp thread; drawRouteAndMarkers posts its own
                                // map work to the main thread.
                                drawRouteAndMarkers()
                            }
                        } else {
                            Log.e("MainActivity", "Geocoding start point status: ${jsonObj.getString("status")}")
                            runOnUiThread {
                                Toast.makeText(
                                    this@MainActivity,
                                    "Geocoding start point failed: ${jsonObj.getString("status")}",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Geocoding start point parsing error: ${e.message}")
                        runOnUiThread {
                            Toast.makeText(
                                this@MainActivity,
                                "Error parsing start point: ${e.message}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        })

        // Geocode end point
        client.newCall(Request.Builder().url(endGeocodeUrl).build()).enqueue(object : Callback {
            // Handles a failed drop-address lookup the same way as the start point: log, then a
            // toast on the main thread.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("MainActivity", "Geocoding end point failed: ${e.message}")
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "Failed to geocode end point: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            // Parses the drop-address reply exactly as the start-point callback does, but stores
            // into endLatLng.
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    try {
                        val jsonObj = JSONObject(responseBody)
                        if (jsonObj.getString("status") == "OK") {
                            val location = jsonObj.getJSONArray("results")
                                .getJSONObject(0)
                                .getJSONObject("geometry")
                                .getJSONObject("location")
                            // As with startLatLng, the write comes before the increment, so the
                            // callback that reaches 2 sees both coordinates.
                            endLatLng = LatLng(location.getDouble("lat"), location.getDouble("lng"))
                            // Draw route and markers
                            if (geocodedCount.incrementAndGet() == 2 && startLatLng != null) {
                                drawRouteAndMarkers()
                            }
                        } else {
                            Log.e("MainActivity", "Geocoding end point status: ${jsonObj.getString("status")}")
                            runOnUiThread {
                                Toast.makeText(
                                    this@MainActivity,
                                    "Geocoding end point failed: ${jsonObj.getString("status")}",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Geocoding end point parsing error: ${e.message}")
                        runOnUiThread {
                            Toast.makeText(
                                this@MainActivity,
                                "Error parsing end point: ${e.message}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Public, with a single View parameter: the form that XML android:onClick requires, so the
     * layout can bind it by name. It only shows a short toast.
     */
    fun onPhoneLogoClick(view: View) {
        // Placeholder for driver phone call
        Toast.makeText(this, "Phone call feature coming soon!", Toast.LENGTH_SHORT).show()
    }

    /**
     * May be called from a geocoding callback on an OkHttp thread or from onMapReady on the main
     * thread. It takes both coordinates first and returns if either is null; the map work is
     * posted to the main thread because the map may only be used there.
     */
    private fun drawRouteAndMarkers() {
        val start = startLatLng ?: return
        val end = endLatLng ?: return

        // On the onMapReady path this is already the main thread, so the block runs immediately
        // instead of being queued.
        runOnUiThread {
            // The map may still be loading; onMapReady draws once it arrives.
            if (!::map.isInitialized) {
                // The flag is written and later read only on the main thread, so onMapReady always
                // sees this value.
                drawWhenMapReady = true
                // Leaves only the posted lambda; no markers or directions request are made until
                // onMapReady calls back in.
                return@runOnUiThread
            }
            // Add colored markers
            map.addMarker(
                MarkerOptions()
                    .position(start)
                    .title("Start Point")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
            )
            // Green marks the start and red the drop point, and each title shows in the marker's
            // info window when tapped.
            map.addMarker(
                MarkerOptions()
                    .position(end)
                    .title("End Point")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
            )

            // Center map between markers
            val bounds = LatLngBounds.Builder()
                .include(start)
                .include(end)
                .build()
            // The bounds are the smallest box containing both points, and 100 is the padding in
            // pixels kept between that box and the map edges, so neither marker sits on the
            // border.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))

            // Fetch route from Directions API
            val apiKey = getString(R.string.google_maps_api_key)
            // Origin and destination are sent as latitude,longitude pairs, so the route runs
            // between the geocoded points rather than geocoding the addresses again.
            val directionsUrl = "https://maps.googleapis.com/maps/api/directions/json?" +
                    "origin=${start.latitude},${start.longitude}&" +
                    "destination=${end.latitude},${end.longitude}&" +
                    "key=$apiKey"

            // The route arrives asynchronously; the markers and the camera move above are already
            // on screen even if this request fails.
            client.newCall(Request.Builder().url(directionsUrl).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("MainActivity", "Directions API failed: ${e.message}")
                    runOnUiThread {
                        Toast.makeText(
                            this@MainActivity,
                            "Failed to fetch route: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                // On success only the first route's overview_polyline is used: a single encoded
                // string covering the whole path at reduced detail.
                override fun onResponse(call: Call, response: Response) {
                    val responseBody = response.body?.string()
                    if (responseBody != null) {
                        try {
                            val jsonObj = JSONObject(responseBody)
                            // Any status other than "OK", such as no route between the points or a
                            // rejected request, is shown as-is in a toast.
                            if (jsonObj.getString("status") == "OK") {
                                val routes = jsonObj.getJSONArray("routes")
                                if (routes.length() > 0) {
                                    val route = routes.getJSONObject(0)
                                    val polyline = route.getJSONObject("overview_polyline")
                                        .getString("points")
                                    // Decoding runs on the OkHttp thread; only the finished list
                                    // is passed to the main thread to draw.
                                    val points = decodePoly(polyline)

                                    // Draw route on map
                                    if (points.isNotEmpty()) {
                                        // map is initialized here, because this request is only
                                        // sent after the isInitialized check has passed.
                                        runOnUiThread {
                                            // geodesic(true) makes each segment between
                                            // consecutive points follow the shortest path over the
                                            // Earth's surface rather than a straight line on the
                                            // projected map.
                                            map.addPolyline(
                                                PolylineOptions()
                                                    .addAll(points)
                                                    .color(Color.BLUE)
                                                    .width(10f)
                                                    .geodesic(true)
                                            )
                                            Log.d("MainActivity", "Route drawn with ${points.size} points")
                                        }
                                    } else {
                                        runOnUiThread {
                                            Log.e("MainActivity", "No points decoded from polyline")
                                            Toast.makeText(
                                                this@MainActivity,
                                                "No route points available",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                } else {
                                    runOnUiThread {
                                        Log.e("MainActivity", "No routes found in response")
                                        Toast.makeText(
                                            this@MainActivity,
                                            "No routes found",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            } else {
                                runOnUiThread {
                                    Log.e("MainActivity", "Directions API status: ${jsonObj.getString("status")}")
                                    Toast.makeText(
                                        this@MainActivity,
                                        "Route fetch failed: ${jsonObj.getString("status")}",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        } catch (e: Exception) {
                            // Catches malformed JSON and also a truncated polyline, since
                            // decodePoly throws when the string ends partway through a value.
                            runOnUiThread {
                                Log.e("MainActivity", "Directions API parsing error: ${e.message}")
                                Toast.makeText(
                                    this@MainActivity,
                                    "Error parsing route: ${e.message}",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } else {
                        runOnUiThread {
                            Log.e("MainActivity", "Empty response from Directions API")
                            Toast.makeText(
                                this@MainActivity,
                                "Empty route response",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            })
        }
    }

    // Decode polyline
    fun decodePoly(encoded: String): List<LatLng> {
        // Implements the encoded polyline format: each coordinate is a signed difference from the
        // previous point in units of 1e-5 degrees, written as 5-bit chunks with 63 added to each
        // character. Latitude and longitude values alternate, so each pair of values makes one
        // point.
        val poly = mutableListOf<LatLng>()
        var index = 0
        val len = encoded.length
        // Running totals: each decoded difference is added to them, so the points are absolute
        // positions even though the string stores only changes.
        var lat = 0
        var lng = 0
        // Expects whole latitude/longitude pairs; if the string ends partway through a value,
        // encoded[index++] reads past the end and throws. An empty string returns an empty list.
        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                // Subtracting 63 yields the chunk: its low five bits are data, and the 0x20 bit
                // says another chunk follows. Example: 'A' (65) gives 2, which is below 0x20, so
                // the value ends after this chunk with result 2.
                b = encoded[index++].code - 63
                // Infix calls bind left to right, so this is (b and 0x1F) shl shift. The first
                // chunk fills bits 0 to 4, the next bits 5 to 9, and so on as shift grows by 5.
                result = result or (b and 0x1F shl shift)
                shift += 5
            } while (b >= 0x20)
            // The lowest bit carries the sign: an even result halves to a positive value, and an
            // odd one is halved and inverted. Example: result 2 gives 1, which is 0.00001 degrees;
            // '@' (64) gives result 1, and (1 shr 1).inv() = 0.inv() = -1.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat
            // Reset before reading the longitude value, which uses the same chunk scheme.
            shift = 0
            result = 0
            do {
                b = encoded[index++].code - 63
                result = result or (b and 0x1F shl shift)
                shift += 5
            } while (b >= 0x20)
            // Same sign rule as for latitude: an odd result becomes negative through inv().
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng
            // Dividing the integer totals by 1E5 turns them back into degrees; for example, a
            // total of 500000 becomes 5.0.
            poly.add(LatLng(lat / 1E5, lng / 1E5))
        }
        return poly
    }
}
