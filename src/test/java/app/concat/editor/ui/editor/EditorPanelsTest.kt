/*
 * The editor's tool panels through the real app on the in-memory engine: MainActivity opens a
 * project from the projects list, each job is driven through the rail, the panels, the catalogue
 * sheet and the timeline, and ends in what the screen's view of the project holds.
 */
package app.concat.editor.ui.editor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.concat.editor.ConcatApplication
import app.concat.editor.MainActivity
import app.concat.editor.forgetViewModelFactoryApplication
import app.concat.editor.api.ClipKind
import app.concat.editor.api.Commands
import app.concat.editor.api.ProjectView
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EditorPanelsTest {
    private val app = RuntimeEnvironment.getApplication() as ConcatApplication
    private lateinit var path: String
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Before the app starts: a saved project "trip" with two five-second videos on its main lane,
     * and a fresh view model factory (it would keep the first test's Application).
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            forgetViewModelFactoryApplication()
            path = runBlocking {
                val at = app.api.createProject(app.projectsDir.absolutePath, "trip", 1080, 1920, 30)
                val file = File(app.mediaDir, "beach.mp4").apply { writeBytes(ByteArray(16)) }
                val media = app.api.import(at, file.absolutePath).createdId!!
                app.api.apply(at, Commands.addClipsInSequence(listOf(media, media), 0.0))
                app.api.close(at, true)
                at
            }
        }
    }).around(compose)

    private val model: EditorViewModel
        get() = compose.activity.viewModelStore.let { store -> store.keys().firstNotNullOf { store[it] as? EditorViewModel } }
    private val view: ProjectView get() = model.ui.value.view!!
    private val first get() = view.clips.first()

    /** The project's active timeline as the engine holds it, for what the view leaves out. */
    private fun timeline(): JSONObject = runBlocking {
        (app.api.request(JSONObject().put("method", "project.get").put("path", path)) as JSONObject)
            .getJSONObject("project").getJSONArray("timelines").getJSONObject(0)
    }

    /** Waits in real time too: the engine works on its own threads. */
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); done() }

    private fun open() {
        until { compose.onAllNodesWithText("trip").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("trip").performClick()
        until { compose.activity.viewModelStore.keys().isNotEmpty() && model.ui.value.view != null }
    }

    private val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    /** A rail tool, or another button, by its label. */
    private fun tool(label: String) = compose.onNode(hasText(label) and button).performScrollTo().performClick()

    /** A chip or card by its text, scrolled into view. */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** A package panel's tile, once the catalogue has loaded it: its picture above its name takes the tap. */
    private fun tile(name: String) {
        until { compose.onAllNodesWithText(name, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(name, useUnmergedTree = true)
            .performTouchInput { click(Offset(centerX, -with(Density(compose.activity)) { 30.dp.toPx() })) }
    }

    /** Selects the main-lane clip at the playhead ("Edit") and opens one of its tools. */
    private fun clipTool(label: String) {
        tool("Edit")
        tool(label)
    }

    /** Moves the [index]th slider on screen to [value], as a drag that ends there. */
    private fun slide(index: Int, value: Float) =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress), useUnmergedTree = true)[index]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /** Taps the main lane at time [t] on the timeline (the needle is in the middle). */
    private fun tapLane(t: Double) = compose.onNodeWithTag("timeline").performTouchInput {
        val density = Density(compose.activity)
        val layout = layoutLanes(view, height.toFloat(), null, density)
        click(Offset(centerX + ((t - model.ui.value.position) * with(density) { 64.dp.toPx() }).toFloat(), layout.main!!.centre))
    }

    /** A pick from the photos or files: the started picker answers with [file]. */
    private fun pick(file: File) {
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun speedVolumeFadeAndOpacity() {
        open()
        clipTool("Speed")
        tap("2x")
        until { first.speed == 2.0 }
        compose.onNodeWithText("Lasts 2.5 s at 2.00×").assertExists()
        tool("Volume")
        tap("Mute clip")
        until { first.muted }
        compose.onNodeWithText("Muted. Tap to unmute").assertExists()
        tool("Fade")
        slide(0, 1f)
        until { first.fadeIn == 1.0 }
        tool("Opacity")
        slide(0, 0.5f)
        until { first.opacity == 0.5 }
    }

    @Test fun cropMaskAndAnimation() {
        open()
        clipTool("Crop")
        slide(0, 0.2f)
        until { abs((first.crop?.optDouble("left") ?: 0.0) - 0.2) < 1e-4 }
        // The crop's own Reset chip, not the rail's.
        compose.onNode(hasText("Reset") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)).performClick()
        until { first.crop == null }
        tool("Mask")
        tap("Circle")
        until { first.masks.firstOrNull()?.optJSONObject("source")?.optString("shape") == "circle" }
        tap("Keep outside")
        until { first.masks.first().optBoolean("invert") }
        tool("Animation")
        tap("Pop")
        until { first.motion?.optJSONObject("in")?.optString("kind") == "pop" }
        slide(0, 1f)
        until { first.motion?.optJSONObject("in")?.optDouble("seconds") == 1.0 }
        compose.onNodeWithText("In •").assertExists()
    }

    /** None takes off the first of two masks; a shape picked next goes in front of the one left. */
    @Test fun maskNoneKeepsTheMasksAfterTheFirst() {
        runBlocking {
            val id = app.api.open(path).clips.first().id
            val masks = JSONArray(listOf("star", "heart").map { JSONObject().put("source", JSONObject().put("kind", "shape").put("shape", it)) })
            app.api.apply(path, Commands.updateClip(id, JSONObject().put("masks", masks)))
            app.api.close(path, true)
        }
        open()
        clipTool("Mask")
        val shapes = { first.masks.map { it.optJSONObject("source")?.optString("shape") } }
        tap("None")
        until { shapes() == listOf("heart") }
        tap("Circle")
        until { shapes() == listOf("circle", "heart") }
    }

    @Test fun textIsAddedThenEdited() {
        open()
        tool("Text")
        tool("Add text")
        compose.onNode(hasSetTextAction()).performTextInput("Hello")
        tap("Bold")
        tool("Done")
        until { view.clips.any { it.kind == ClipKind.Text } }
        val text = view.clips.first { it.kind == ClipKind.Text }
        assertEquals("Hello", text.text?.optString("content"))
        tool("Edit")
        compose.onNode(hasSetTextAction()).performTextReplacement("Hello there")
        tool("Done")
        until { view.clip(text.id)?.text?.optString("content") == "Hello there" }
    }

    @Test fun stickersAspectAndBackground() {
        open()
        tool("Stickers")
        tap("Square")
        until { view.clips.any { it.kind == ClipKind.Shape } }
        tool("Close")
        tool("Back")
        tool("Aspect ratio")
        tap("16:9")
        until { view.width == 1920 && view.height == 1080 }
        tool("Background")
        tap("Blur")
        until { timeline().optJSONObject("background")?.optString("kind") == "blur" }
    }

    @Test fun effectsFiltersAndLiveStrength() {
        open()
        clipTool("Effects")
        tile("Glow")
        until { first.videoEffects.map { it.id } == listOf("concat.glow") }
        slide(0, 1.5f)
        until { first.videoEffects.first().params["strength"] == 1.5 }
        // A clip with sound gets the audio effects on the same shelf; they go on its filters.
        tile("Echo")
        until { first.filters.map { it.id } == listOf("concat.echo") }
        tool("Filters")
        tile("Cool")
        until { first.videoEffects.map { it.id } == listOf("concat.glow", "concat.cool") }
        // "None" takes off only what this shelf put on.
        tile("None")
        until { first.videoEffects.map { it.id } == listOf("concat.glow") }
    }

    @Test fun transitionFromTheSeamButton() {
        open()
        compose.runOnUiThread { model.scrubTo(5.0) }
        until { model.ui.value.position == 5.0 }
        tapLane(5.0)
        tile("Cross fade")
        until { view.clips.any { it.kind == ClipKind.Transition } }
        // Half a second before the later clip, across the seam.
        assertEquals(4.5, view.clips.first { it.kind == ClipKind.Transition }.start, 1e-6)
    }

    @Test fun catalogueSearchesAppliesAndAdjusts() {
        open()
        clipTool("Effects")
        tool("All")
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        // The search shows its answer once the catalogue has loaded.
        until { compose.onAllNodesWithText("Nothing matches.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextReplacement("pix")
        compose.onNode(hasText("Pixelate") and hasText("Stylize")).performClick()
        until { first.videoEffects.map { it.id } == listOf("concat.pixelate") }
        // The sheet turns to its adjust tab once the effect is on the clip.
        until { compose.onAllNodesWithText("Remove").fetchSemanticsNodes().isNotEmpty() }
        slide(0, 40f)
        until { first.videoEffects.first().params["size"] == 40.0 }
        tool("Remove")
        until { first.videoEffects.isEmpty() }
        compose.onNodeWithText("Nothing applied yet.").assertExists()
    }

    @Test fun coverFromThisFrameFromPhotosThenReset() {
        open()
        // The cover square sits just before the first clip.
        tapLane(-0.6)
        tool("This frame")
        until { view.cover?.optString("kind") == "frame" }
        // The panel shows the cover as it now stands.
        until { compose.onAllNodesWithContentDescription("Image").fetchSemanticsNodes().isNotEmpty() }
        tool("From photos")
        pick(File(app.cacheDir, "shot.png").apply { writeBytes(ByteArray(16)) })
        until { view.cover?.optString("kind") == "picture" }
        tool("Reset")
        until { view.cover == null }
    }

    @Test fun freezeSlotReplaceAndReverseWithCancel() {
        open()
        compose.runOnUiThread { model.scrubTo(2.0) }
        until { model.ui.value.position == 2.0 }
        clipTool("Freeze frame")
        until { view.clips.size == 4 }
        tool("Template slot")
        until { view.media.single().placeholder }
        tool("Replace")
        pick(File(app.cacheDir, "sea.mp4").apply { writeBytes(ByteArray(16)) })
        until { view.media.size == 2 }
        // While it runs the tool reads "Reversing…"; a tap on it cancels, and the clip stays.
        tool("Reverse")
        until { model.ui.value.reversing != null && model.reverses.job != null }
        tool("Reversing…")
        until { model.ui.value.reversing == null }
        tool("Reverse")
        until { timeline().getJSONArray("clips").let { a -> (0 until a.length()).count { a.getJSONObject(it).optBoolean("reversed") } } == 1 }
    }
}
