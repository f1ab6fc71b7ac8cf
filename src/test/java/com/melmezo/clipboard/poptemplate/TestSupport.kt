package com.melmezo.clipboard.poptemplate

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.melmezo.clipboard.poptemplate.model.category.CategoryModel
import com.melmezo.clipboard.poptemplate.util.PopPasteDatabase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/** Runs the main looper and waits until the app's background work makes [done] true. */
fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs posted main-thread work before each check. Background threads move on during the
        // sleep.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/**
 * A single thread runs the db blocks strictly one after another.
 */
private val dbThread = Executors.newSingleThreadExecutor()

/** Room refuses the main thread, so test reads and writes run on a thread of their own. */
fun <T> db(block: PopPasteDatabase.() -> T): T = dbThread.submit<T> { PopPaste.database!!.block() }.get()

/** Starts MainActivity as the launcher does and waits for the hidden default category (id 1). */
fun startApp(intent: Intent? = null): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    waitUntil { db { categoryDao().getDefaultCategoryCount() } == 1 }
    return activity
}

fun addCategory(name: String): Long = db {
    // afterinsert receives the id that insert2 returned.
    categoryDao().insert2(CategoryModel(name)).also { categoryDao().afterinsert(it) }
}

/** The fragment that the navigation graph shows now. */
fun MainActivity.screen(): Fragment {
    // An always-true condition just idles the main looper once, so pending navigation is applied
    // first.
    waitUntil { true }
    val host = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    return host.childFragmentManager.primaryNavigationFragment!!
}

/** Lays the list out and returns the view of row [index], once the list holds [count] rows. */
fun Fragment.row(listId: Int, index: Int, count: Int = index + 1): View {
    val list = requireView().findViewById<RecyclerView>(listId)
    waitUntil { list.adapter!!.itemCount == count }
    // Without an exact measure and layout no rows are bound, and findViewHolderForAdapterPosition
    // gives null.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return list.findViewHolderForAdapterPosition(index)!!.itemView
}
