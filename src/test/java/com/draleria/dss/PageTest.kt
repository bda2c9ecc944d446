/*
 * Lets JVM tests play the page. RecordingWebView replaces WebView.evaluateJavascript with a
 * recorder, PageTest starts LauncherActivity afresh before each test and takes the object
 * registered as Android, and awaitPage waits on the recorded scripts. The scripts form one shared
 * list that is cleared at each start and drained by awaitPage as calls are matched.
 */
package com.draleria.dss

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app hands to the page, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Robolectric routes every evaluateJavascript call here; the script is kept but not run, and
     * the callback is never called.
     */
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
    }

    companion object {
        /**
         * Written by whichever thread evaluates a script and read by the test thread;
         * copy-on-write lets awaitPage scan the list while an add happens.
         */
        val scripts = CopyOnWriteArrayList<String>()
    }
}

/** Starts the launcher as the system does and plays the page's part through its bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class PageTest {
    lateinit var controller: ActivityController<LauncherActivity>
    lateinit var activity: LauncherActivity
    lateinit var page: LauncherActivity.WebAppInterface

    @Before
    fun startLauncher() {
        // Clearing the holder makes onCreate build and load a new WebView under this shadow,
        // instead of reloading one from an earlier test.
        WebViewHolder.webView = null
        WebViewHolder.contextWrapper = null
        RecordingWebView.scripts.clear()
        // setup runs create, start and resume, so onResume's device work has already happened.
        controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        activity = controller.get()
        // Returns the WebAppInterface instance the activity added, which is bound to this
        // activity.
        page = shadowOf(activity.webView).getJavascriptInterface("Android") as LauncherActivity.WebAppInterface
    }

    @After
    fun closeLauncher() {
        // Runs onPause and onDestroy, releasing the devices. Tests that restart the launcher leave
        // controller pointing at the newest instance, so that is the one closed.
        controller.pause().stop().destroy()
    }

    /** Runs the main thread until the page gets a call starting with [prefix], and returns it. */
    fun awaitPage(prefix: String, timeoutMillis: Long = 10_000): String {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            // idleFor advances the main looper's clock and runs posted and delayed tasks, such as
            // runOnUiThread posts. IO jobs run on real threads, hence the real sleep between
            // polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val scripts = RecordingWebView.scripts
            // The first match is removed, so a later wait for the same prefix needs a new call;
            // other scripts stay for later waits.
            scripts.firstOrNull { it.startsWith(prefix) }?.let { scripts.remove(it); return it }
            Thread.sleep(20)
        }
        // fail throws. The throw after it only gives the function an ending of type Nothing, since
        // fail is declared to return Unit.
        fail("the page got no $prefix call, only ${RecordingWebView.scripts}")
        throw AssertionError()
    }
}
