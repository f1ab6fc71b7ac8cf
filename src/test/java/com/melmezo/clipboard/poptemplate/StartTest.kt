/*
 * Starts MainActivity twice and checks that the title is the app name and that exactly one default
 * category, "Quick Replies", exists after both starts. It also checks that the home list does not
 * show that category.
 */
package com.melmezo.clipboard.poptemplate

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsHomeAndCreatesTheHiddenDefaultCategoryOnce() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
        waitUntil { db { categoryDao().getDefaultCategoryCount() } == 1 }

        // A second start must find the default category and not insert another.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Thread.sleep(500) // lets the second start's default-category check finish
        val names = db { categoryDao().getAll() }.map { it.nama }
        assertEquals(listOf("Quick Replies"), names)
        // The home list stays empty, so the default category is hidden there.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recycler_view_home).adapter!!.itemCount)
    }
}
