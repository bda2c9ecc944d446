/*
 * Checks that the launcher activity loads the bundled page with JavaScript on and keeps the same
 * WebView across a recreate. It also checks that MainActivity's Compose screen shows only its
 * greeting.
 */
package com.draleria.dss

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : PageTest() {
    @Test
    fun launcherShowsPageAndKeepsItWhenRecreated() {
        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        val webView = activity.webView
        controller.recreate()
        activity = controller.get()
        assertSame(webView, activity.webView)
        // The held wrapper must now point at the new activity, not the destroyed one.
        assertSame(activity, WebViewHolder.contextWrapper!!.baseContext)
        assertSame(webView, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    @Test
    fun mainActivityGreetsInsideScaffold() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling the main looper lets composition run before the semantics tree is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Depth-first search returns the first view in the tree that is a Compose root.
        fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }
        // Collects each node's text before its children's, so texts appear in tree order.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        // The unmerged tree keeps each text on its own node instead of folding children into
        // parents.
        val root = composeRoot(main.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
        assertEquals(listOf("Hello Android!"), texts(root))
    }
}
