package com.melmezo.clipboard.poptemplate

import android.os.Looper
import com.melmezo.clipboard.poptemplate.util.PopPasteDatabase
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/** Runs the main looper and waits until the app's background work makes [done] true. */
fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

private val dbThread = Executors.newSingleThreadExecutor()

/** Room refuses the main thread, so test reads and writes run on a thread of their own. */
fun <T> db(block: PopPasteDatabase.() -> T): T = dbThread.submit<T> { PopPaste.database!!.block() }.get()
