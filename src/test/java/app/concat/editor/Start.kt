/*
 * The start, not a test: runs MainActivity under Robolectric as the launcher icon would, with the
 * intent extras `open` and `tool` taken from the -Dopen and -Dtool properties when given, lets it
 * settle, writes a picture of the screen to target/start.png and prints the texts on screen.
 * Surefire's default run leaves it out (its name ends in no "Test"); the `start` profile runs it:
 *     mvn -B test -Pstart [-Dopen=<project folder>] [-Dtool=captions]
 */
package app.concat.editor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(ApplicationProvider.getApplicationContext(), MainActivity::class.java.name)
        System.getProperty("open")?.let { intent.putExtra("open", it) }
        System.getProperty("tool")?.let { intent.putExtra("tool", it) }
        ActivityScenario.launch<MainActivity>(intent).use {
            // Drawing asks for the filmstrips and waveforms; the second picture has them.
            settle()
            picture()
            settle()
            val windows = windows()
            val file = File("target/start.png")
            file.outputStream().use { picture().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture of the screen: ${file.absolutePath}")
            println("Texts on screen:")
            windows.forEach { window -> texts(window).forEach { println("  $it") } }
        }
    }

    /** The engine works on its own threads; the main looper runs two seconds of frames. */
    private fun settle() = repeat(40) {
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** The activity's window, then any sheet or dialog over it. */
    private fun windows(): List<View> =
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").toList()

    /** Every window drawn into one picture. */
    private fun picture(): Bitmap {
        val windows = windows()
        val main = windows.first()
        val picture = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        for (window in windows) {
            val at = IntArray(2).also(window::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        return picture
    }

    /** The texts of the Compose content under [view], in the order of its semantics tree. */
    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> {
        val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        return own + node.children.flatMap(::texts)
    }
}
