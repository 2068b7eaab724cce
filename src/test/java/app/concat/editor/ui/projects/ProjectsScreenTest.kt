/*
 * Drives the projects screen on the in-memory engine by seeding projects and templates straight
 * through app.api, then tapping the screen by its visible text. show() places ProjectsScreen
 * inside ConcatTheme and records each onOpen call as a path and tool pair in opened, and each
 * settings request in the settings counter; the tests assert on both. The until, shows and gone
 * helpers poll with waitForIdle, so the view models' work continues on the main looper between
 * checks. Every test seeds its data before calling show(), so the screen's first load already sees
 * it.
 */
package app.concat.editor.ui.projects

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.concat.editor.ConcatApplication
import app.concat.editor.HostedComposeRule
import app.concat.editor.R
import app.concat.editor.api.Commands
import app.concat.editor.ui.secondsLabel
import app.concat.editor.ui.theme.ConcatTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The first screen as MainActivity shows it, on the in-memory engine: each job through the screen. */
@RunWith(RobolectricTestRunner::class)
class ProjectsScreenTest {
    @get:Rule val hosted = HostedComposeRule()
    private val rule get() = hosted.compose
    private val app = RuntimeEnvironment.getApplication() as ConcatApplication
    /**
     * Every onOpen call is kept in order; the second value is the tool, or null for a plain open.
     */
    private val opened = mutableListOf<Pair<String, String?>>()
    private var settings = 0
    private lateinit var activity: ComponentActivity

    /**
     * Resource strings are formatted with the same arguments the screen uses, so matching by text
     * works in any locale.
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Each project is created in projectsDir at 1080x1920 and 30 fps, and the returned path is
     * later used as a folder.
     */
    private fun project(name: String) = runBlocking { app.api.createProject(app.projectsDir.path, name, 1080, 1920, 30) }
    /**
     * Sorting keeps the assertions independent of listing order.
     */
    private fun names() = runBlocking { app.api.listProjects() }.map { it.name }.sorted()

    private fun show() = rule.setContent {
        // The activity is captured from the composition so the template test can read, through its
        // shadow, the activity the picker starts.
        activity = LocalContext.current as ComponentActivity
        ConcatTheme { ProjectsScreen(onOpen = { path, tool -> opened += path to tool }, onOpenSettings = { settings++ }) }
    }

    // Idling runs the main looper too, where the view models' coroutines go on after the engine answers.
    private fun until(done: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); done() }
    private fun shows(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun menu(project: String, item: Int) {
        // Every card has its own "more" button, so the button is matched by sitting under a node
        // that shows the project's name.
        rule.onNode(hasText(s(R.string.trackHeader_more)) and hasAnyAncestor(hasText(project))).performClick()
        tap(s(item))
    }

    /** Cards with thumbnail, duration and opened time, the in-memory note, search by name, the way to settings. */
    @Test fun listsProjectsAndSearchesByName() {
        val beach = project("Beach trip")
        project("Mountain")
        // Only Beach trip gets a card file, with a duration of 12.5, which its card must show
        // through secondsLabel.
        File(beach, ".concat-card.json").writeText("""{"duration": 12.5}""")
        show()
        shows("Mountain")
        rule.onNode(hasText("Beach trip") and hasText(secondsLabel(12.5))).assertExists()
        // The thumbnail file appears in the project folder once the list has been shown.
        assertTrue(File(beach, ".concat-thumb.png").isFile)
        // Both projects were created moments earlier, so both read "0 minutes ago".
        assertEquals(2, rule.onAllNodesWithText("0 minutes ago").fetchSemanticsNodes().size)
        rule.onNodeWithText(s(R.string.phoneProjects_inMemory)).assertExists()

        tap(s(R.string.phoneCommon_search))
        // " BEACH " still finds "Beach trip", so the search is expected to ignore surrounding
        // spaces and case.
        rule.onNode(hasSetTextAction()).performTextInput(" BEACH ")
        gone("Mountain")
        rule.onNodeWithText("Beach trip").assertExists()
        // "lake" matches no name, which brings up the no-match text.
        rule.onNode(hasSetTextAction()).performTextReplacement("lake")
        shows(s(R.string.phoneProjects_noMatch))
        tap(s(R.string.phoneProjects_stopSearching))
        shows("Mountain")

        tap(s(R.string.common_settings))
        assertEquals(1, settings)
    }

    /** Name and aspect, then create opens the editor; the quick actions open it on their tool. */
    @Test fun newProjectsOpenInTheEditorOrOnATool() {
        show()
        shows(s(R.string.phoneProjects_none))
        tap(s(R.string.start_newProject))
        rule.onNode(hasSetTextAction()).performTextReplacement("Wide")
        // Choosing 16:9 is what gives the 1920 by 1080 size asserted below.
        tap("16:9")
        tap(s(R.string.start_create))
        until { opened.size == 1 }
        // Each quick action followed by create opens the editor on that tool; the wait checks the
        // tool of the latest open.
        for ((action, tool) in listOf(R.string.mediaPane_autoCaptions to "captions", R.string.speech_textToSpeech to "speech")) {
            tap(s(action))
            tap(s(R.string.start_create))
            until { opened.lastOrNull()?.second == tool }
        }
        val listed = runBlocking { app.api.listProjects() }.associateBy { it.path }
        assertEquals(listOf(null, "captions", "speech"), opened.map { it.second })
        val wide = listed.getValue(opened[0].first)
        assertEquals(listOf("Wide", "1920", "1080"), listOf(wide.name, "${wide.width}", "${wide.height}"))
        // Three distinct paths show that each create made a new project.
        assertEquals(3, opened.map { listed.getValue(it.first) }.distinct().size)
    }

    /** Open, rename, duplicate, save as template and delete (after its confirmation) from a card. */
    @Test fun aCardOpensAndItsMenuRenamesDuplicatesSavesAndDeletes() {
        val path = project("Beach")
        show()
        shows("Beach")
        // Tapping a card opens it with no tool.
        tap("Beach")
        assertEquals(listOf(path to null), opened)

        menu("Beach", R.string.phoneCommon_rename)
        rule.onNode(hasSetTextAction()).performTextReplacement("Sea")
        tap(s(R.string.phoneCommon_rename))
        shows("Sea")
        menu("Sea", R.string.studio_duplicate)
        // Duplicating appends " copy" to the name.
        shows("Sea copy")
        assertEquals(listOf("Sea", "Sea copy"), names())

        menu("Sea", R.string.phoneTemplates_saveAs)
        // Sea has no placeholder media, so saving it as a template shows the no-slots
        // confirmation.
        shows(s(R.string.phoneTemplates_savedNoSlots, "Sea"))
        tap(s(R.string.phoneCommon_ok))
        gone(s(R.string.phoneTemplates_savedNoSlots, "Sea"))
        assertEquals(listOf("Sea"), runBlocking { app.api.templates() }.map { it.name })

        menu("Sea copy", R.string.common_delete)
        shows(s(R.string.phoneProjects_deleteTitle, "Sea copy"))
        tap(s(R.string.common_delete))
        gone("Sea copy")
        assertEquals(listOf("Sea"), names())
        assertFalse(File(app.projectsDir, "Sea copy").exists())
    }

    /** Templates: the list, one with no slots used at once, one with a slot filled through the picker. */
    @Test fun templatesMakeProjectsFromPickedFiles() = runBlocking {
        for ((name, slot) in listOf("Plain" to false, "Holiday" to true)) {
            val source = project(name)
            val media = app.api.import(source, File(app.cacheDir, "a.png").apply { writeText("x") }.path).createdId!!
            app.api.apply(source, Commands.addClipsInSequence(listOf(media), 0.0))
            // Marking the media as a placeholder gives Holiday look its one slot; Plain look keeps
            // zero.
            if (slot) app.api.apply(source, Commands.setMediaPlaceholder(media, true))
            app.api.saveTemplate(source, "$name look")
            // The template is already saved, so the source project is closed without saving.
            app.api.close(source, save = false)
        }
        show()
        tap(s(R.string.mediaPane_templates))
        shows("Plain look")
        rule.onNodeWithText(s(R.string.phoneTemplates_slots, 0)).assertExists()
        rule.onNodeWithText(s(R.string.phoneTemplates_oneSlot)).assertExists()
        // A template with no slots opens at once, with no picker.
        tap("Plain look")
        until { opened.size == 1 }

        tap(s(R.string.mediaPane_templates))
        shows("Holiday look")
        tap("Holiday look")
        rule.waitForIdle()
        // A template with a slot launches a picker for a result, which is read back from the
        // shadow activity.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The bytes 0..63 make the later content comparison meaningful.
        val picked = File(app.cacheDir, "beach.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Returning the file's Uri as the picker result fills the slot.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        until { opened.size == 2 }

        val made = opened.map { app.api.open(it.first) }
        assertEquals(listOf("Plain look", "Holiday look"), made.map { it.name })
        // The project's single media must be a copy inside mediaDir with the same bytes, not the
        // picked file itself.
        val copy = File(made[1].media.single().path)
        assertEquals(app.mediaDir, copy.parentFile)
        assertTrue(picked.readBytes().contentEquals(copy.readBytes()))
    }
}
