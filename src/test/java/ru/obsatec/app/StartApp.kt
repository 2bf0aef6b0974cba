/*
 * Runs the app's main activity under Robolectric with native graphics while a local server runs,
 * then prints each non-blank text of the first screen and saves a PNG of the window. The keystore
 * provider and the server are set up before the activity launches, and the server stops only after
 * the scenario closes.
 */
package ru.obsatec.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import ru.obsatec.keystore.AndroidKeyStoreProvider
import ru.obsatec.server.ObsatecServer

/** The README's start: the app in its host (Robolectric) against the server stand-in on 127.0.0.1. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        val server = ObsatecServer().start()
        println("Server stand-in: ${server.url}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            // Every node of the unmerged tree is visited, so texts inside merged nodes print
            // separately; a node with an editable value prints only that value, not its Text
            // entries.
            rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
                val texts = node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) }
                    ?: node.config.getOrNull(SemanticsProperties.Text).orEmpty()
                texts.filter { it.isNotBlank() }.forEach { println(it) }
            }
            val file = File("target/start-screen.png").apply { parentFile.mkdirs() }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // createBitmap throws if the decor view is not laid out yet (width or height 0).
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${file.absolutePath}")
        }
        server.stop()
    }
}
