/*
 * Renders the project library as a two-column lazy grid. Several full-width header rows come
 * first: a header, a new-project card, quick actions, an optional search field, the in-memory note
 * and an empty-state message. One tile per project follows. The model's ui state flows through a
 * name filter into the grid. Taps set local state (creating, renaming, deleting, templates), and
 * whichever is set shows its dialog or sheet after the grid. Those dialogs call back into
 * ProjectsViewModel and clear their own state; creating a project or picking a template ends in
 * onOpen with a project path.
 */
package app.concat.editor.ui.projects

import android.text.format.DateUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.concat.editor.R
import app.concat.editor.ui.secondsLabel
import app.concat.editor.ui.components.ChoiceChip
import app.concat.editor.ui.components.ConcatIcon
import app.concat.editor.ui.components.IconAction
import app.concat.editor.ui.icons.ConcatIcons
import app.concat.editor.ui.theme.ConcatColors
import app.concat.editor.ui.theme.ConcatType
import app.concat.editor.ui.theme.Radii
import app.concat.editor.ui.theme.Spacing
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val CARD = ".concat-card.json"
private const val THUMBNAIL = ".concat-thumb.png"

/** The project library: a grid of project tiles; tapping one opens it. */
@Composable
fun ProjectsScreen(
  onOpen: (String, tool: String?) -> Unit,
  onOpenSettings: () -> Unit,
  model: ProjectsViewModel = viewModel(),
) {
  // Recomposes whenever the model publishes new ui state; collection pauses while the lifecycle is
  // below started.
  val uiState = model.ui.collectAsStateWithLifecycle()
  val ui by uiState
  // Query and search visibility use rememberSaveable, so they survive configuration changes and
  // process recreation. The dialog state below uses plain remember, so an open dialog is dropped
  // when the activity is recreated.
  val queryState = rememberSaveable { mutableStateOf("") }
  val query by queryState
  val searching = rememberSaveable { mutableStateOf(false) }
  // What a new project opens into: "" for the editor as usual, otherwise the tool to open it on
  // ("captions" or "speech").
  val creating = remember { mutableStateOf<String?>(null) }
  val templates = remember { mutableStateOf(false) }
  // Renaming and deleting hold the project their dialog acts on; null means that dialog is not
  // shown.
  val renaming = remember { mutableStateOf<ProjectCard?>(null) }
  val deleting = remember { mutableStateOf<ProjectCard?>(null) }

  // Keyed on Unit, this runs once each time the screen enters composition, not on every
  // recomposition, so the list is refreshed whenever the library is shown.
  LaunchedEffect(Unit) { model.reload() }

  // Case-insensitive substring match on the trimmed query; a blank query keeps every project. For
  // example " trip " matches "Summer Trip". The list is recomputed on each recomposition, so it
  // tracks both query edits and model updates.
  val filtered =
    if (query.isBlank()) ui.projects
    else ui.projects.filter { it.info.name.contains(query.trim(), ignoreCase = true) }

  LazyVerticalGrid(
    columns = GridCells.Fixed(2),
    modifier = Modifier.fillMaxSize().background(ConcatColors.page).safeDrawingPadding(),
    contentPadding = PaddingValues(Spacing.lg, Spacing.md),
    verticalArrangement = Arrangement.spacedBy(Spacing.md),
    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
  ) {
    // These rows span maxLineSpan (two columns here), so every header row fills the width before
    // project tiles start pairing up two per row.
    // Collapsing the search (in the header) also clears the query; otherwise a hidden filter
    // would keep hiding projects after the search field disappears.
    item(span = { GridItemSpan(maxLineSpan) }, content = ProjectsHeader(searching, queryState, uiState, onOpenSettings))
    item(span = { GridItemSpan(maxLineSpan) }, content = NewProjectCardItem(creating))
    item(span = { GridItemSpan(maxLineSpan) }, content = QuickActionsRow(creating, templates))
    if (searching.value) {
      item(span = { GridItemSpan(maxLineSpan) }) {
        SearchField(query = query, onQueryChange = { queryState.value = it })
      }
    }
    // The engine is the in-memory one: say so above the list.
    if (ui.fake) {
      item(span = { GridItemSpan(maxLineSpan) }) {
        Text(stringResource(R.string.phoneProjects_inMemory), style = ConcatType.caption, color = ConcatColors.fgDim)
      }
    }

    // Shown only once loading has finished and nothing survives the filter. The message is picked
    // in order: no matches takes priority over an empty library.
    if (!ui.loading && filtered.isEmpty()) {
      item(span = { GridItemSpan(maxLineSpan) }) {
        Column(
          Modifier.padding(Spacing.xl).fillMaxWidth().padding(vertical = 64.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          ConcatIcon(ConcatIcons.film, color = ConcatColors.fgDim, size = 40.dp)
          Spacer(Modifier.height(Spacing.md))
          val text =
            when {
              ui.loading -> stringResource(R.string.phoneCommon_loading)
              query.isNotBlank() -> stringResource(R.string.phoneProjects_noMatch)
              else -> stringResource(R.string.phoneProjects_none)
            }
          Text(text, style = ConcatType.body, color = ConcatColors.fgMuted)
        }
      }
    }

    // Keying by path keeps each tile's remembered state, such as its open menu, attached to its
    // project as the list is filtered or reordered. Lazy grids reject duplicate keys, so paths
    // must be unique within the list.
    // The index-based form of items(filtered, key = { it.info.path }) { ProjectTile(…) }.
    val tile = ProjectsScreenItemContent(filtered, onOpen, model, renaming, deleting)
    items(
      count = filtered.size,
      key = IndexedKeyLambda({ (it as ProjectCard).info.path }, filtered),
      contentType = ProjectsScreenItemContentType(NullContentType, filtered),
    ) { index -> with(tile) { invoke(index) } }
  }

  // The dialog is visible while creating is non-null. creating is cleared before model.create
  // runs, so the dialog closes at once. The captured tool then decides where the editor opens: ""
  // becomes null through takeIf, and any other value is passed through as the tool.
  creating.value?.let { tool ->
    NewProjectDialog(
      onDismiss = { creating.value = null },
      onCreate = { name, aspect ->
        creating.value = null
        model.create(name, aspect) { path ->
          onOpen(path, tool.takeIf { it.isNotEmpty() })
        }
      },
    )
  }

  // NameDialog disables its confirm button for a blank name, so model.rename only ever receives a
  // name with non-space text. Clearing renaming removes the dialog, and the next rename starts
  // fresh from that project's name.
  renaming.value?.let { (p) ->
    NameDialog(
      title = stringResource(R.string.phoneProjects_renameProject),
      initial = p.name,
      action = stringResource(R.string.phoneCommon_rename),
      onDismiss = { renaming.value = null },
      onDone = { model.rename(p, it); renaming.value = null },
    )
  }

  // Only the confirm button calls model.delete. Cancelling or tapping outside just clears
  // deleting, leaving the project untouched.
  deleting.value?.let { (p) ->
    AlertDialog(
      onDismissRequest = { deleting.value = null },
      confirmButton = {
        TextButton(onClick = { model.delete(p); deleting.value = null }) {
          Text(
            stringResource(R.string.common_delete),
            color = ConcatColors.danger,
            style = ConcatType.body,
          )
        }
      },
      dismissButton = {
        TextButton(onClick = { deleting.value = null }) { Text(stringResource(R.string.common_cancel), style = ConcatType.body) }
      },
      title = {
        Text(
          stringResource(R.string.phoneProjects_deleteTitle, p.name),
          style = ConcatType.title,
        )
      },
      text = {
        Text(stringResource(R.string.phoneProjects_deleteBody), style = ConcatType.body)
      },
      containerColor = ConcatColors.launchRaised,
    )
  }

  // The sheet is closed before reloading and opening the project, so it does not stay on screen
  // over the opened project.
  if (templates.value) {
    TemplatesSheet(
      onDismiss = { templates.value = false },
      onOpen = { path ->
        templates.value = false
        // Reload the list, then open the picked project without a snapshot.
        model.reload()
        onOpen(path, null)
      },
    )
  }

  // The message lives in the model, not in local state. Both the OK button and an outside tap go
  // through dismissMessage, and the dialog disappears once the model clears it.
  // DismissMessageReference is a reference to model::dismissMessage; its invoke, taken as a
  // reference, is the () -> Unit the dialog wants.
  ui.message?.let { message ->
    AlertDialog(
      onDismissRequest = DismissMessageReference(model)::invoke,
      confirmButton = {
        TextButton(onClick = DismissMessageReference(model)::invoke) { Text(stringResource(R.string.phoneCommon_ok), style = ConcatType.body) }
      },
      text = { Text(message) },
      containerColor = ConcatColors.launchRaised,
    )
  }
}

/** The full-width "New project" call to action. */
@Composable
internal fun NewProjectCard(onClick: () -> Unit) {
  // Clip comes before background and clickable, so the fill and the touch ripple both follow the
  // rounded shape. The click label gives accessibility services a name for the action.
  Box(
    modifier =
      Modifier.fillMaxWidth()
        .height(128.dp)
        .clip(RoundedCornerShape(Radii.xl))
        .background(ConcatColors.launchRaised)
        .border(1.dp, ConcatColors.line, RoundedCornerShape(Radii.xl))
        .clickable(
          onClickLabel = stringResource(R.string.start_newProject),
          onClick = onClick,
        ),
    contentAlignment = Alignment.CenterStart,
  ) {
    Row(
      modifier = Modifier.padding(horizontal = Spacing.xl),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // A 56dp accent circle holding a 28dp plus icon, kept at the card's start by the row.
      Box(
        modifier =
          Modifier.size(56.dp)
            .clip(CircleShape)
            .background(ConcatColors.accent),
        contentAlignment = Alignment.Center,
      ) {
        ConcatIcon(
          ConcatIcons.plus,
          color = ConcatColors.onAccent,
          size = 28.dp,
        )
      }
      Spacer(Modifier.width(Spacing.lg))
      // Title and tagline stack to the right of the circle, with a 2dp gap between them.
      Column {
        // The title style, 15% larger.
        Text(
          stringResource(R.string.start_newProject),
          style = ConcatType.title.copy(fontSize = ConcatType.title.fontSize * 1.15f),
          color = ConcatColors.fg,
        )
        Spacer(Modifier.height(Spacing.xxs))
        Text(
          stringResource(R.string.phoneProjects_newTagline),
          style = ConcatType.label,
          color = ConcatColors.fgMuted,
        )
      }
    }
  }
}

/** A small action tile: an icon, an optional badge and a label. */
@Composable
internal fun QuickAction(
  icon: ImageVector,
  label: String,
  modifier: Modifier,
  badge: String? = null,
  enabled: Boolean = true,
  onClick: () -> Unit,
) {
  // The modifier order matters here. Clip, then background, then clickable keeps the ripple inside
  // the rounded tile, and padding after clickable makes the whole tile, padding included, respond
  // to taps. With enabled false, taps are ignored and the icon and label switch to the dim colour.
  Column(
    modifier =
      modifier.height(88.dp)
        .clip(RoundedCornerShape(Radii.lg))
        .background(ConcatColors.launchPanel)
        .clickable(enabled = enabled, onClick = onClick)
        .padding(Spacing.md),
    verticalArrangement = Arrangement.SpaceBetween,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box(
        Modifier.size(32.dp).clip(CircleShape).background(ConcatColors.raised),
        contentAlignment = Alignment.Center,
      ) {
        ConcatIcon(
          icon,
          color = if (enabled) ConcatColors.accent else ConcatColors.fgDim,
          size = 18.dp,
        )
      }
      // This weighted spacer pushes the optional badge to the far end of the row, opposite the
      // icon.
      Spacer(Modifier.weight(1f))
      if (badge != null) {
        Text(
          badge,
          style = ConcatType.badge,
          color = ConcatColors.fgDim,
          modifier =
            Modifier.clip(RoundedCornerShape(Radii.xs))
              .background(ConcatColors.raised)
              .padding(horizontal = 5.dp, vertical = 2.dp),
        )
      }
    }
    Text(
      label,
      style = ConcatType.label,
      color = if (enabled) ConcatColors.fg else ConcatColors.fgDim,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
  }
}

/**
 * The text field draws its own chrome through decorationBox. The placeholder and the inner text
 * field share one Box, so the placeholder sits under the cursor while the query is empty.
 * BasicTextField requires inner() to be called exactly once.
 */
@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit) {
  BasicTextField(
    value = query,
    onValueChange = onQueryChange,
    singleLine = true,
    textStyle = ConcatType.body.copy(color = ConcatColors.fg),
    cursorBrush = SolidColor(ConcatColors.accent),
    decorationBox = { inner ->
      Row(
        modifier =
          Modifier.fillMaxWidth().height(40.dp)
            .clip(RoundedCornerShape(Radii.md))
            .background(ConcatColors.launchField)
            .padding(horizontal = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        ConcatIcon(ConcatIcons.search, color = ConcatColors.fgDim, size = 18.dp)
        Spacer(Modifier.width(Spacing.sm))
        Box(Modifier.weight(1f)) {
          if (query.isEmpty()) {
            Text(
              stringResource(R.string.start_searchProjects),
              style = ConcatType.body,
              color = ConcatColors.fgDim,
            )
          }
          inner()
        }
      }
    },
  )
}

/** One project: a preview card with its title and last-opened time under it. */
@Composable
internal fun ProjectTile(
  card: ProjectCard,
  onOpen: () -> Unit,
  onRename: () -> Unit,
  onDuplicate: () -> Unit,
  onSaveTemplate: () -> Unit,
  onDelete: () -> Unit,
) {
  // The menu state is per tile. The grid's path key keeps it with the same project when the list
  // changes.
  var menuOpen by remember { mutableStateOf(false) }
  val haptics = LocalHapticFeedback.current
  val info = card.info
  // A tap opens the project. A long press plays haptic feedback and opens the same menu as the ⋮
  // button.
  Column(
    modifier =
      Modifier.clip(RoundedCornerShape(Radii.lg))
        .combinedClickable(
          // Long-press opens the same menu as the ⋮ button.
          onLongClickLabel = stringResource(R.string.trackHeader_more),
          onLongClick = {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            menuOpen = true
          },
          onClick = onOpen,
        )
  ) {
    // aspectRatio takes width over height, so 0.92 makes tiles slightly taller than wide: a
    // 160dp-wide tile is about 174dp tall.
    Box(
      modifier =
        Modifier.fillMaxWidth()
          .aspectRatio(0.92f)
          .clip(RoundedCornerShape(Radii.lg))
          .background(ConcatColors.launchPanel)
    ) {
      // Crop fills the whole preview and trims any overflow. Without a thumbnail, a raised panel
      // with a faint film icon takes its place.
      val thumb = card.thumbnail
      if (thumb != null) {
        Image(
          bitmap = thumb,
          contentDescription = null,
          modifier = Modifier.fillMaxSize(),
          contentScale = ContentScale.Crop,
        )
      } else {
        Box(
          modifier = Modifier.fillMaxSize().background(ConcatColors.launchRaised),
          contentAlignment = Alignment.Center,
        ) {
          ConcatIcon(ConcatIcons.film, color = Color.White.copy(alpha = 0.5f), size = 28.dp)
        }
      }
      // The duration badge appears only when the card has a duration.
      card.duration?.let { duration ->
        // Tabular digits so the durations line up down the grid.
        Text(
          secondsLabel(duration),
          style =
            ConcatType.badge.copy(fontFeatureSettings = "tnum"),
          color = Color.White,
          modifier =
            Modifier.align(Alignment.BottomEnd)
              .padding(Spacing.sm)
              .clip(RoundedCornerShape(Radii.xs))
              .background(Color.Black.copy(alpha = 0.6f))
              .padding(horizontal = 5.dp, vertical = 2.dp),
        )
      }
      // Resolution, top-left (the ⋮ button owns the top-right corner).
      Text(
        "${info.width}x${info.height}",
        style = ConcatType.badge,
        color = Color.White.copy(alpha = 0.85f),
        modifier =
          Modifier.align(Alignment.TopStart)
            .padding(Spacing.sm)
            .clip(RoundedCornerShape(Radii.xs))
            .background(Color.Black.copy(alpha = 0.45f))
            .padding(horizontal = 5.dp, vertical = 2.dp),
      )
      // Wrapping the button and the menu in one Box anchors the dropdown to the ⋮ button at the
      // top-right corner.
      Box(Modifier.align(Alignment.TopEnd)) {
        IconAction(
          ConcatIcons.more,
          stringResource(R.string.trackHeader_more),
          onClick = { menuOpen = true },
          buttonSize = 36.dp,
          iconSize = 18.dp,
          color = Color.White,
        )

        DropdownMenu(
          expanded = menuOpen,
          onDismissRequest = { menuOpen = false },
          containerColor = ConcatColors.launchRaised,
        ) {
          // Each item closes the menu before running its callback, so the menu never stays open
          // behind the dialog it triggers.
          DropdownMenuItem(
            text = { Text(stringResource(R.string.phoneCommon_rename), style = ConcatType.body) },
            onClick = { menuOpen = false; onRename() },
            leadingIcon = { ConcatIcon(ConcatIcons.edit, color = ConcatColors.fgDim, size = 18.dp) },
          )
          DropdownMenuItem(
            text = { Text(stringResource(R.string.studio_duplicate), style = ConcatType.body) },
            onClick = { menuOpen = false; onDuplicate() },
            leadingIcon = { ConcatIcon(ConcatIcons.copy, color = ConcatColors.fgDim, size = 18.dp) },
          )
          DropdownMenuItem(
            text = { Text(stringResource(R.string.phoneTemplates_saveAs), style = ConcatType.body) },
            onClick = { menuOpen = false; onSaveTemplate() },
            leadingIcon = { ConcatIcon(ConcatIcons.bookmark, color = ConcatColors.fgDim, size = 18.dp) },
          )
          DropdownMenuItem(
            text = { Text(stringResource(R.string.common_delete), color = ConcatColors.danger, style = ConcatType.body) },
            onClick = { menuOpen = false; onDelete() },
            leadingIcon = { ConcatIcon(ConcatIcons.trash, color = ConcatColors.danger, size = 18.dp) },
          )
        }
      }
    }
    Spacer(Modifier.height(6.dp))
    // Uses the label style at body font size, cut to one line with an ellipsis.
    Text(
      info.name,
      style = ConcatType.label.copy(fontSize = ConcatType.body.fontSize),
      color = ConcatColors.fg,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.padding(horizontal = Spacing.xxs),
    )
    Text(
      openedLabel(info.openedAt),
      style = ConcatType.caption,
      color = ConcatColors.fgDim,
      modifier = Modifier.padding(horizontal = Spacing.xxs, vertical = 1.dp),
    )
  }
}

/**
 * Returns an empty caption for zero or negative times. Otherwise it gives a relative phrase
 * measured from now, with one-minute minimum resolution from MINUTE_IN_MILLIS.
 */
private fun openedLabel(openedAt: Long): String {
  if (openedAt <= 0) return ""
  // Values below 1e11 are seconds since the epoch; convert them to millis.
  val millis = if (openedAt < 100_000_000_000L) openedAt * 1000 else openedAt
  return DateUtils.getRelativeTimeSpanString(
      millis,
      System.currentTimeMillis(),
      DateUtils.MINUTE_IN_MILLIS,
    )
    .toString()
}

/** "Create new project": a name and a ratio — everything else has a default. */
@Composable
private fun NewProjectDialog(onDismiss: () -> Unit, onCreate: (String, Aspect) -> Unit) {
  // The default name formats the current time with the device locale's month abbreviation.
  // remember keeps only the first value, so the name does not change while the dialog stays open.
  val defaultName =
    stringResource(
      R.string.phoneProjects_defaultName,
      SimpleDateFormat("MMM d HH.mm", Locale.getDefault()).format(Date()),
    )
  // Creation is never blocked: a blank name falls back to this untitled string when confirming.
  val untitled = stringResource(R.string.phoneProjects_untitled)
  var name by remember { mutableStateOf(defaultName) }
  // Portrait is selected first.
  var aspect by remember { mutableStateOf(Aspect.Portrait) }
  AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(stringResource(R.string.start_newProject), style = ConcatType.title) },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
        OutlinedTextField(
          value = name,
          onValueChange = { name = it },
          singleLine = true,
          label = { Text(stringResource(R.string.common_name), style = ConcatType.caption) },
        )
        Row(
          horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
          // One chip per Aspect entry, in declaration order; exactly one chip is selected at a
          // time.
          Aspect.entries.forEach { a ->
            ChoiceChip(
              text = a.label,
              selected = aspect == a,
              onClick = { aspect = a },
            )
          }
        }
        // A fixed caption; onCreate receives only the name and aspect.
        Text(
          "30 fps",
          style = ConcatType.caption,
          color = ConcatColors.fgDim,
        )
      }
    },
    confirmButton = {
      TextButton(
        onClick = { onCreate(name.ifBlank { untitled }, aspect) },
      ) {
        Text(stringResource(R.string.start_create), color = ConcatColors.accent, style = ConcatType.body)
      }
    },
    dismissButton = {
      TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel), style = ConcatType.body) }
    },
    containerColor = ConcatColors.launchRaised,
  )
}

/**
 * A generic single-field name prompt. The field starts from initial, and the confirm button stays
 * disabled while the text is blank. onDone receives the text untrimmed, and closing the dialog is
 * left to the caller.
 */
@Composable
private fun NameDialog(
  title: String,
  initial: String,
  action: String,
  onDismiss: () -> Unit,
  onDone: (String) -> Unit,
) {
  var name by remember { mutableStateOf(initial) }
  AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(title, style = ConcatType.title) },
    text = {
      OutlinedTextField(
        value = name,
        onValueChange = { name = it },
        singleLine = true,
      )
    },
    confirmButton = {
      TextButton(
        onClick = { onDone(name) },
        enabled = name.isNotBlank(),
      ) {
        Text(action, color = ConcatColors.accent, style = ConcatType.body)
      }
    },
    dismissButton = {
      TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel), style = ConcatType.body) }
    },
    containerColor = ConcatColors.launchRaised,
  )
}
