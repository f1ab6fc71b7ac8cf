/*
 * Builds the activity as the system would, waits for the default category, prints three facts
 * about the home screen and renders the whole window into a 1080×1920 PNG.
 */
package com.melmezo.clipboard.poptemplate

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host as Android would (PopPaste, then MainActivity), prints what the home
 * screen shows and writes a screenshot to target/home.png. Run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun launch() {
        // setup() takes the activity through create, start, resume and visible before the views
        // are read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Rows are counted only after the default category exists, so the printed count reflects
        // the seeded data.
        waitUntil { db { categoryDao().getDefaultCategoryCount() } > 0 }
        val rows = activity.findViewById<RecyclerView>(R.id.recycler_view_home)
        val switch = activity.findViewById<Switch>(R.id.switch1)
        println("Title: ${activity.supportActionBar?.title}")
        println("Category rows: ${rows.adapter?.itemCount}")
        println("Activation switch: ${if (switch.isChecked) "on" else "off"}")

        val decor = activity.window.decorView
        // Measuring and laying out the decor view at exactly 1080×1920 gives the views the same
        // size as the bitmap they are drawn into.
        decor.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        decor.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory, and outputStream fails if the target
        // directory does not exist.
        val file = File("target/home.png")
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
