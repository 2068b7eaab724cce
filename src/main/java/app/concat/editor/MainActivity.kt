/*
 * Hosts the whole app in one activity and routes between the editor, settings and projects screens
 * with saveable Compose state instead of separate destinations. If the engine reports a failure at
 * startup, only the failure screen is shown and nothing else is set up. Otherwise it runs the
 * smoke step, mirrors Wakefulness onto the window's keep-screen-on flag, and chooses a screen from
 * the open project path and the settings flag.
 */
package app.concat.editor

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.concat.editor.engine.Wakefulness
import app.concat.editor.ui.EngineFailedScreen
import app.concat.editor.ui.editor.EditorScreen
import app.concat.editor.ui.projects.ProjectsScreen
import app.concat.editor.ui.settings.AppLanguage
import app.concat.editor.ui.settings.SettingsScreen
import app.concat.editor.ui.theme.ConcatTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // Wraps the activity's base context so resources resolve in the chosen app language.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both system bars get transparent backgrounds with the dark style, so the content draws
        // behind them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)

        // The launching intent can name a project to open right away.
        val initialProjectPath = intent.getStringExtra("open")
        // The tool to open that project with. Null means the editor's usual default.
        val initialToolName = intent.getStringExtra("tool")

        // The early return skips the smoke step, the keep-screen-on collector and all navigation
        // state, so nothing below runs without an engine.
        val engineFailure = concat.engineFailure
        if (engineFailure != null) {
            setContent { ConcatTheme { EngineFailedScreen(engineFailure) } }
            return
        }

        // Runs only once the engine failure check has passed.
        Smoke.run(concat)

        // Keep the screen on while Wakefulness is held.
        lifecycleScope.launch {
            // The collection is cancelled whenever the activity drops below STARTED and restarts
            // on the next start, so the flag is not changed while the activity is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                Wakefulness.held.collect { held ->
                    if (held) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
            }
        }

        setContent {
            ConcatTheme {
                // The project being edited; null is the projects screen.
                // Seeded from the intent, so an external open skips the picker.
                var openProjectPath by rememberSaveable {
                    mutableStateOf(initialProjectPath)
                }
                // The tool for that open - part of the destination, so restored alongside it.
                // The editor mounts only for a non-null path, so it never shows without one.
                var openToolName by rememberSaveable {
                    mutableStateOf(initialToolName)
                }
                // Bumped each time a project is opened and handed to the editor.
                var projectsGeneration by rememberSaveable { mutableIntStateOf(0) }
                var settingsOpen by rememberSaveable { mutableStateOf(false) }

                // The local copy lets the null check smart-cast, which the delegated state
                // property does not allow.
                val currentPath = openProjectPath
                // Branch order matters: an open project takes priority over settings, and the
                // projects list shows only when neither applies.
                when {
                    currentPath != null -> EditorScreen(
                        projectPath = currentPath,
                        generation = projectsGeneration,
                        onBack = { openProjectPath = null; openToolName = null },
                        startToolName = openToolName,
                    )

                    // Closing settings falls back to the projects list, since no project path is
                    // set here.
                    settingsOpen -> SettingsScreen(onBack = { settingsOpen = false })

                    else -> ProjectsScreen(
                        onOpen = { path, openTool ->
                            projectsGeneration++
                            openToolName = openTool
                            openProjectPath = path
                        },
                        onOpenSettings = { settingsOpen = true },
                    )
                }
            }
        }
    }
}
