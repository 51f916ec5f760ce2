package com.example.blrlogistics

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.example.blrlogistics.databinding.ItemCardBinding

/**
 * Shows the trip that MainActivity's trip card was tapped on: the course batch as the title of the
 * course card, then the trip id, route, driver, time and fee, all read from the intent's extras.
 */
class CourseActivity : AppCompatActivity() {
    private lateinit var courseCard: ItemCardBinding
    private lateinit var tripId: TextView
    private lateinit var route: TextView
    private lateinit var driver: TextView
    private lateinit var time: TextView
    private lateinit var fee: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course)

        // The course card is the included item_card layout, bound through its generated binding.
        courseCard = ItemCardBinding.bind(findViewById<CardView>(R.id.coursesCard))
        tripId = findViewById(R.id.tripId)
        route = findViewById(R.id.courseRoute)
        driver = findViewById(R.id.courseDriver)
        time = findViewById(R.id.courseTime)
        fee = findViewById(R.id.courseFee)

        courseCard.txtCourseTitle.text = intent.getStringExtra("course_batch") ?: ""
        tripId.text = "\uD83C\uDD94 Trip ID: ${intent.getStringExtra("unique_id")}"
        route.text =
            "\uD83D\uDCCD Route: ${intent.getStringExtra("start_point")} \u27A1\uFE0F ${intent.getStringExtra("drop_point")}"
        driver.text = "\uD83D\uDC68\u200D\u2708 Driver: ${intent.getStringExtra("driver_name")}"
        time.text =
            "\u23F0 Time: ${intent.getStringExtra("start_time")} - ${intent.getStringExtra("drop_time")}"
        fee.text = "\uD83D\uDCB0 Fee: \u20B9${intent.getStringExtra("fee")}"
    }
}
