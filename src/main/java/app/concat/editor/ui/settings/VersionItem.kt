/*
 * Renders the version card in the settings list: an About row with the app version, and a button
 * that builds a plain-text version report and copies it to the clipboard. The engine version comes
 * from the shared State and is read only when the button is clicked, so the report always has the
 * latest value.
 */
package app.concat.editor.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.concat.editor.R
import app.concat.editor.api.VersionInfo
import app.concat.editor.ui.Palette

// Shows the app version and a button that copies app, engine and device versions.
internal class VersionItem(
	private val version: State<VersionInfo?>,
	private val model: SettingsViewModel,
) {
	@Composable
	operator fun LazyItemScope.invoke() {
		Column(
			modifier = Modifier
				.fillMaxWidth()
				.clip(RoundedCornerShape(12.dp))
				.background(Palette.surface)
				.padding(12.dp),
			verticalArrangement = Arrangement.spacedBy(4.dp),
		) {
			// The same version text is written again in the copied report below, so change both
			// together.
			About(stringResource(R.string.phoneSettings_app), "0.2.14 (16777742)")
			// This is read here during composition, because a composition local cannot be read
			// inside the click lambda.
			val context = LocalContext.current
			// Set once the report is copied; the button's label shows it.
			var copied by remember { mutableStateOf(false) }
			// Each report line has its own fallback. A null VersionInfo or a missing field prints
			// "?", and an empty ABI list also prints "?". The in-memory note is added only when
			// model.fake is true, and the four lines are joined with newlines.
			TextButton(
				onClick = {
					// Copies the app, engine and device versions to the clipboard.
					val report = listOf(
						"Concat 0.2.14 (16777742)",
						"Engine ${version.value?.concat ?: "?"}, API ${version.value?.apiVersion ?: "?"}" +
							if (model.fake) ", in memory" else "",
						"${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} " +
							"(API ${Build.VERSION.SDK_INT})",
						"ABI ${Build.SUPPORTED_ABIS.firstOrNull() ?: "?"}",
					).joinToString("\n")
					context.getSystemService(ClipboardManager::class.java)
						.setPrimaryClip(ClipData.newPlainText("Concat", report))
					copied = true
				},
			) { CopyButtonContent(copied) }
		}
	}
}

// The copy button's label: the action until the report is copied, then a note that it was.
@Composable
private fun CopyButtonContent(copied: Boolean) {
	Text(stringResource(if (copied) R.string.phoneSettings_copied else R.string.phoneSettings_copyDetails))
}
