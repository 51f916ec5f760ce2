/*
 * Launches CourseActivity under Robolectric with an intent built by hand from string extras. It
 * checks, through Start's texts helper, that the course card holds only the batch and that the
 * content view shows the batch and then the five formatted trip lines.
 */
package com.example.blrlogistics

import android.content.Intent
import com.example.blrlogistics.Start.Companion.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CourseActivityTest {
    @Test
    fun showsTheTripWithTheBatchOnTheCourseCard() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CourseActivity::class.java)
        mapOf(
            "unique_id" to "T-9", "course_batch" to "Batch Z-1", "start_point" to "Hebbal", "drop_point" to "Majestic",
            "vehicle_name" to "Tata Ace", "driver_name" to "Anil", "start_time" to "10:00", "drop_time" to "11:00",
            "fee" to "300"
        ).forEach { (key, value) -> intent.putExtra(key, value) }
        val activity = Robolectric.buildActivity(CourseActivity::class.java, intent).setup().get()
        // texts walks the card's views depth-first, so a single entry means the batch title is the
        // card's only text.
        assertEquals(listOf("Batch Z-1"), texts(activity.findViewById(R.id.coursesCard)))
        // The order follows the layout depth-first: the card's title first, then trip id, route,
        // driver, time and fee.
        assertEquals(
            listOf(
                "Batch Z-1",
                "\uD83C\uDD94 Trip ID: T-9",
                "\uD83D\uDCCD Route: Hebbal \u27A1\uFE0F Majestic",
                "\uD83D\uDC68\u200D\u2708 Driver: Anil",
                "\u23F0 Time: 10:00 - 11:00",
                "\uD83D\uDCB0 Fee: \u20B9300"
            ),
            texts(activity.findViewById(android.R.id.content))
        )
    }
}
