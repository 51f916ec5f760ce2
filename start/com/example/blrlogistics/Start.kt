package com.example.blrlogistics

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import java.io.File
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.StubServer

/**
 * The start: runs the app under Robolectric against the stand-in server in stubs/, as a signed-in user
 * would find it, and prints what the screen shows.
 *   mvn -q test -Dtest=Start [-Dpermissions=… -Daccount_id=… -Dreg_id=…] [-Daccounts=FILE] [-Dplaces=FILE]
 * The login values default to the first account in the accounts file.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        StubServer.accounts = File(System.getProperty("accounts", StubServer.accounts.path))
        StubServer.places = File(System.getProperty("places", StubServer.places.path))
        val first = JSONArray(StubServer.accounts.readText()).getJSONObject(0)
        val login = LOGIN_KEYS.map { System.getProperty(it, first.optString(it)) }
        println("== Signed in as ${LOGIN_KEYS.zip(login)}")
        val activity = launch(*login.toTypedArray())

        println("== Trip card")
        texts(activity.findViewById(R.id.tripCard)).forEach(::println)
        println("== Toasts")
        toasts().forEach(::println)
        println("== Saved UserPrefs")
        val prefs = activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        listOf("latest_trip_unique_id", "course_batch").forEach { println("$it = ${prefs.getString(it, null)}") }
        println("== Map")
        val map = map(activity)
        map.markers.forEach { println("marker \"${it.title}\" at ${it.position} hue ${it.icon?.hue}") }
        map.camera?.let { println("camera on ${it.bounds} with padding ${it.padding}") }
        map.polylines.forEach {
            println("route colour #%08X width ${it.width} geodesic ${it.geodesic}: ${it.points}".format(it.color))
        }

        println("== Phone logo tapped")
        activity.findViewById<View>(R.id.phoneLogo).performClick()
        println(toasts().last())

        println("== Trip card tapped")
        activity.findViewById<View>(R.id.tripCard).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        if (intent == null) {
            println("nothing started")
        } else {
            println("started ${intent.component?.shortClassName} with ${intent.extras?.keySet()?.associateWith { intent.getStringExtra(it) }}")
            val course = Robolectric.buildActivity(CourseActivity::class.java, intent).setup().get()
            texts(course.findViewById(android.R.id.content)).forEach(::println)
        }
    }

    companion object {
        val LOGIN_KEYS = listOf("permissions", "account_id", "reg_id")

        /** Stores the login values given (none: signed out), starts MainActivity and waits for its requests. */
        fun launch(vararg login: String): MainActivity {
            StubServer.start()
            val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            prefs.edit().apply { LOGIN_KEYS.zip(login).forEach { (key, value) -> putString(key, value) } }.commit()
            return settle(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        }

        /** Waits until the activity's requests have ended and the main looper has run what they posted. */
        fun settle(activity: MainActivity): MainActivity {
            val client = ReflectionHelpers.getField<OkHttpClient>(activity, "client")
            // Each call's callback posts to the main thread before the call counts as finished, so the
            // app is settled once no call runs after the main looper has run all it was given.
            val end = System.currentTimeMillis() + 30_000
            do {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            } while ((client.dispatcher.runningCallsCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle) &&
                System.currentTimeMillis() < end)
            return activity
        }

        fun map(activity: MainActivity): GoogleMap =
            (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).googleMap

        fun toasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
            .map { ReflectionHelpers.getField<String>(shadowOf(it), "text") }

        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
