/*
 * Gives Robolectric tests a way to read and drive MainActivity's Compose screen through its
 * semantics tree, as a user would. nodes() flattens the whole tree; shows, waitFor, click and type
 * build on it. waitFor advances the main looper in small steps until a condition holds.
 */
package com.evtetec.family

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Reads and works MainActivity's Compose screen under Robolectric, as a user would. */
abstract class ComposeScreen {
    protected lateinit var activity: MainActivity

    /**
     * Depth-first search that returns the first Compose root found under the view.
     */
    private fun composeRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    protected fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
        // The !! fails the test if the window holds no Compose content yet.
        walk(composeRoot(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
        return all
    }

    protected fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * Matches on a substring of any text node.
     */
    protected fun shows(text: String) = nodes().any { node -> node.texts().any { text in it } }

    protected fun waitFor(what: String, condition: () -> Boolean) {
        // Up to 300 rounds of 20 ms looper time plus 10 ms real sleep, which leaves time for work
        // on the IO dispatcher to finish.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Robolectric draws nothing, and Compose lays out new content as it draws.
            composeRoot(activity.window.decorView)!!.view.requestLayout()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("$what not seen; the screen shows ${nodes().flatMap { it.texts() }}")
    }

    protected fun waitForText(text: String) = waitFor(text) { shows(text) }

    protected fun click(text: String) {
        // Needs an exact text match on a clickable node; first() throws when there is none.
        val node = nodes().first { text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    protected fun type(field: Int, text: String) {
        // The field index counts editable nodes in tree order, so 0 is the first text field on
        // screen.
        val node = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[field]
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
