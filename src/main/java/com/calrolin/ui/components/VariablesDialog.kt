/*
 * Edits a project's variables in a dialog with two panes: selectors, edited as tables, and a
 * read-only list of the values scripts have saved. toTable turns a selector into a TableState, the
 * user edits it locally, and applyTo writes it back. saveSelectorTable, renameSelector and
 * deleteSelectorOption go through engine.sync, then keep references and the current choice in step
 * through AppState. SelectorsPane holds the selector list and the selection, and SelectorTable
 * holds one selector's pending edits. Every structural change saves those edits first, and store
 * failures are posted as notifications.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.engine.ErrorMapper
import com.calrolin.model.Selector
import com.calrolin.model.SelectorRefChange
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppState
import com.calrolin.ui.AppThemeColors
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** The width of every table column: two options' columns and the row's × fit the dialog. */
private val CELL_WIDTH = 170.dp

/**
 * The table for [selector]: the variable names' column (no option value), then one column per
 * option; one row per variable name any option holds, with that option's value or "".
 */
internal fun Selector.toTable(): TableState = TableState(
    listOf(OptionColumn(null, "Variable")) + options.map { OptionColumn(it.value, it.label) },
    options.flatMap { it.variables.keys }.distinct().map { key ->
        VariableRow(key, options.map { it.variables[key].orEmpty() }, originalKey = key)
    },
)

/**
 * [selector] with each option's variables as this table (built from it) holds them. A row with
 * no name is dropped, and an empty cell leaves the variable out of that option.
 */
internal fun TableState.applyTo(selector: Selector): Selector = selector.copy(
    options = selector.options.mapIndexed { i, option ->
        option.copy(
            variables = rows.filter { it.key.isNotBlank() }
                .mapNotNull { row -> row.values[i].takeIf { it.isNotEmpty() }?.let { row.key.trim() to it } }
                .toMap(),
        )
    },
)

/** Saves the edited [table] of [selector]; references to a renamed variable follow its new name. */
internal fun AppState.saveSelectorTable(selector: Selector, table: TableState): Selector {
    // The table is written first, and the selector the store returns is what the caller shows.
    val saved = engine.sync.saveSelector(table.applyTo(selector))
    // Only rows loaded from the selector have an originalKey, so a new row adds no rename, and
    // unnamed rows are skipped as in applyTo. Unchanged rows map a key to itself. For example, a
    // row loaded as host and now named " hostname " maps host to hostname.
    val renames = table.rows.filter { it.key.isNotBlank() }
        .mapNotNull { row -> row.originalKey?.let { it to row.key.trim() } }.toMap()
    // References are retargeted after the save, under the selector's id as it was before the save.
    retargetSelectorReferences(SelectorRefChange(selector.id, keys = renames))
    return saved
}

/** Renames [selector]; references to it, and the choice made for it, follow its new id. */
internal fun AppState.renameSelector(selector: Selector, name: String): Selector =
    engine.sync.renameSelector(selector, name).also { retargetSelectorReferences(SelectorRefChange(selector.id, it.id)) }

/** Deletes [selector]'s option [value]; a selection on it moves to what the selector now starts with. */
internal fun AppState.deleteSelectorOption(selector: Selector, value: String): Selector =
    engine.sync.deleteSelectorOption(selector, value).also { updated ->
        if (selectorValues[selector.id] == value) {
            (updated.defaultValue ?: updated.options.firstOrNull()?.value)?.let { setSelectorValue(selector.id, it) }
        }
    }

/** The variables editor: the project's selectors as tables, and the values scripts saved. */
@Composable
internal fun VariablesDialog(appState: AppState, onDismiss: () -> Unit) {
    // The group choice starts on selectors and is remembered only while the dialog stays composed.
    var group by remember { mutableStateOf(VariableGroup.Selector) }
    SynapseDialogWindow("Variables", onDismiss, rememberFittedDialogState(1000.dp, 620.dp)) {
        Row(Modifier.fillMaxSize()) {
            Column(
                Modifier.width(190.dp).fillMaxHeight().background(AppThemeColors.surface).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The left rail lists every VariableGroup entry. The selected one is tinted and
                // picks the pane drawn on the right.
                VariableGroup.entries.forEach { entry ->
                    val selected = entry == group
                    Row(
                        Modifier.fillMaxWidth().clip(AppRadius.sm)
                            .background(if (selected) AppThemeColors.accentSoft else Color.Transparent)
                            .clickable { group = entry }.padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        val tint = if (selected) AppThemeColors.accent else AppThemeColors.textSecondary
                        Icon(entry.icon, null, Modifier.size(16.dp), tint = tint)
                        Text(entry.label, color = tint, fontSize = 13.sp)
                    }
                }
            }
            // This when is exhaustive over VariableGroup, so a new group will not compile until it
            // has a pane.
            when (group) {
                VariableGroup.Selector -> SelectorsPane(appState)
                VariableGroup.Script -> ScriptVariablesPane(appState)
            }
        }
    }
}

@Composable
private fun SelectorsPane(appState: AppState) {
    val sync = appState.engine.sync
    val workspace by appState.engine.workspaceState.collectAsState()
    // Each edit shows at once what the store returned; the next load of the workspace replaces it.
    var selectors by remember(workspace.selectors) { mutableStateOf(workspace.selectors) }
    // A null selectedId means no explicit choice, and selected then falls back to the first
    // selector.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Only one inline edit is open at a time in the pane: either a new selector's name or a rename
    // of the selected one.
    var editing by remember { mutableStateOf<InlineEditTarget?>(null) }
    // If the selected id is gone, for example after a delete or a reload without it, the first
    // selector is shown. With no selectors, selected is null.
    val selected = selectors.find { it.id == selectedId } ?: selectors.firstOrNull()
    // replace finds the edited selector by its old id and then selects its new one, since a rename
    // can change the id.
    val replace = { old: Selector, new: Selector ->
        selectors = selectors.map { if (it.id == old.id) new else it }
        selectedId = new.id
    }
    // Every failure from the store is mapped under a fixed headline and posted as a notification
    // instead of reaching the UI.
    val report: (Throwable) -> Unit = { error ->
        appState.engine.notifications.post(ErrorMapper.map(error, "Could not change the selectors"))
    }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(200.dp).fillMaxHeight().padding(8.dp)) {
            Row(Modifier.fillMaxWidth().padding(start = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("SELECTORS", color = AppThemeColors.textMuted, fontSize = 11.sp, modifier = Modifier.weight(1f))
                // The + button opens the name field at the end of the list.
                SmallIconButton(Icons.Default.Add) { editing = InlineEditTarget.NewSelector }
            }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                selectors.forEach { selector ->
                    Text(
                        selector.name,
                        color = if (selector.id == selected?.id) AppThemeColors.accent else AppThemeColors.textPrimary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth().clip(AppRadius.sm)
                            .background(if (selector.id == selected?.id) AppThemeColors.accentSoft else Color.Transparent)
                            .clickable { selectedId = selector.id }.padding(horizontal = 8.dp, vertical = 7.dp),
                    )
                }
                // Enter in the name field creates the selector: on success it is appended and
                // selected, and on failure it is reported. Either way the field then closes.
                if (editing == InlineEditTarget.NewSelector) {
                    InlineNameField("", Modifier.fillMaxWidth(), onCancel = { editing = null }) { name ->
                        runCatching { sync.createSelector(name) }
                            .onSuccess { selectors = selectors + it; selectedId = it.id }.onFailure(report)
                        editing = null
                    }
                }
            }
        }
        VerticalDivider(color = AppThemeColors.border)
        // With no selector to show, the right side holds only the hint text.
        if (selected == null) {
            Text(
                "This project has no selectors yet. Add one with +.",
                color = AppThemeColors.textMuted, fontSize = 13.sp, modifier = Modifier.padding(16.dp),
            )
        } else {
            // renaming holds only while editing targets this selector's id, so picking another
            // selector drops an open rename.
            SelectorTable(
                appState,
                selected,
                renaming = editing == InlineEditTarget.RenameSelector(selected.id),
                onEditName = { editing = if (it) InlineEditTarget.RenameSelector(selected.id) else null },
                onChanged = { replace(selected, it) },
                onDeleted = { selectors = selectors - selected },
                report = report,
            )
        }
    }
}

/**
 * [selector]'s variables: a row per variable, a column per option, every cell editable until
 * Save. The option buttons write the file at once, with the pending edits saved first.
 */
@Composable
private fun SelectorTable(
    appState: AppState,
    selector: Selector,
    renaming: Boolean,
    onEditName: (Boolean) -> Unit,
    onChanged: (Selector) -> Unit,
    onDeleted: () -> Unit,
    report: (Throwable) -> Unit,
) {
    val sync = appState.engine.sync
    // clean is rebuilt only when the selector value changes, and table resets to it at the same
    // moment. dirty compares the two, which enables Save and decides whether change saves first.
    val clean = remember(selector) { selector.toTable() }
    var table by remember(selector) { mutableStateOf(clean) }
    // These flags are keyed on the id, not on the whole selector, so they reset when another
    // selector is picked.
    var renamingOption by remember(selector.id) { mutableStateOf<String?>(null) }
    var addingOption by remember(selector.id) { mutableStateOf(false) }
    val dirty = table != clean
    // Runs [edit] on the selector as saved with the pending cell edits, and shows what it returns.
    val change = { edit: (Selector) -> Selector ->
        runCatching { edit(if (dirty) appState.saveSelectorTable(selector, table) else selector) }
            .onSuccess(onChanged).onFailure(report)
    }
    // One horizontal scroll state is shared by the header and the rows so each title stays over
    // its column.
    val horizontal = rememberScrollState()
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (renaming) {
                // The rename goes through change, so pending cell edits are saved before the
                // rename is applied.
                InlineNameField(selector.name, Modifier.width(240.dp), onCancel = { onEditName(false) }) { name ->
                    change { appState.renameSelector(it, name) }
                    onEditName(false)
                }
            } else {
                Text(selector.name, color = AppThemeColors.textPrimary, fontSize = 15.sp)
                SmallIconButton(Icons.Default.Edit) { onEditName(true) }
                // Delete removes the selector through the store straight away; pending cell edits
                // are not saved first.
                SmallIconButton(Icons.Default.Delete) {
                    runCatching { sync.deleteSelector(selector) }.onSuccess { onDeleted() }.onFailure(report)
                }
            }
            Spacer(Modifier.weight(1f))
            // A new option is named first, since its value is made from that name.
            if (addingOption) {
                InlineNameField("", Modifier.width(160.dp), onCancel = { addingOption = false }) { label ->
                    addingOption = false
                    // addingOption is cleared before the store call, so the field closes even when
                    // adding fails.
                    change { sync.addSelectorOption(it, label) }
                }
            } else {
                TextButton(onClick = { addingOption = true }) { Text("+ Option") }
            }
            // A new row gets an empty name and one empty value per option. It has no originalKey,
            // so saving it renames nothing, and applyTo drops it while its name is blank.
            TextButton(onClick = {
                table = table.copy(rows = table.rows + VariableRow("", List(selector.options.size) { "" }))
            }) { Text("+ Variable") }
            // Save is change with an identity edit: the pending table is saved, and that result is
            // shown.
            TextButton(enabled = dirty, onClick = { change { it } }) { Text("Save") }
        }
        // onDone with a null label deletes the option, otherwise it renames it. Both run through
        // change, so pending edits are saved first.
        TableHeader(table, horizontal, renamingOption, onRename = { renamingOption = it }) { value, label ->
            renamingOption = null
            if (label == null) change { appState.deleteSelectorOption(it, value) }
            else change { sync.renameSelectorOption(it, value, label) }
        }

        // Rows scroll both ways, and their horizontal state is the header's, so the columns line
        // up.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).horizontalScroll(horizontal)) {
            // setRow replaces the row at its index in a fresh list, so table gets a new value and
            // the change recomposes.
            table.rows.forEachIndexed { index, row ->
                val setRow = { updated: VariableRow -> table = table.copy(rows = table.rows.toMutableList().also { it[index] = updated }) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CellField(row.key, monospace = true) { setRow(row.copy(key = it)) }
                    // There is one cell per option value, in option order, matching the header
                    // columns after the name column.
                    row.values.forEachIndexed { i, value ->
                        CellField(value) { setRow(row.copy(values = row.values.toMutableList().also { v -> v[i] = it })) }
                    }
                    // The × drops the row from the table only. The variable leaves the file at the
                    // next save, since applyTo rebuilds each option's variables from the rows.
                    SmallIconButton(Icons.Default.Close) { table = table.copy(rows = table.rows - row) }
                }
            }
        }
        if (table.rows.isEmpty()) {
            // The hint spells out the reference form with this selector's id.
            Text("No variables yet. Add one with + Variable, then reference it as {{selector.${selector.id}.name}}.", color = AppThemeColors.textMuted, fontSize = 12.sp)
        }
    }
}

/** The column titles; an option's title renames it ([onDone] with a label) or deletes it ([onDone] with null). */
@Composable
private fun TableHeader(
    table: TableState,
    horizontal: ScrollState,
    renamingOption: String?,
    onRename: (String?) -> Unit,
    onDone: (value: String, label: String?) -> Unit,
) {
    // The header shares the rows' horizontal scroll state, so each title stays above its column.
    Row(Modifier.horizontalScroll(horizontal), verticalAlignment = Alignment.CenterVertically) {
        table.columns.forEach { column ->
            val value = column.value
            Row(Modifier.width(CELL_WIDTH).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only the option whose value equals renamingOption shows the name field.
                if (value != null && renamingOption == value) {
                    InlineNameField(column.label, Modifier.weight(1f), onCancel = { onRename(null) }) { onDone(value, it) }
                } else {
                    Text(column.label, color = AppThemeColors.textSecondary, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                    if (value != null) {
                        SmallIconButton(Icons.Default.Edit) { onRename(value) }
                        // The × on an option title deletes the option at once, through onDone with
                        // a null label.
                        SmallIconButton(Icons.Default.Close) { onDone(value, null) }
                    }
                }
            }
        }
    }
}

@Composable
private fun ScriptVariablesPane(appState: AppState) {
    // The pane follows the store's flow and recomposes whenever the saved values change.
    val variables by appState.engine.scriptVariableStore.variables.collectAsState()
    // Entries are sorted by name and shown as their {{script.name}} reference form.
    val inspected = variables.entries.sortedBy { it.key }.map { InspectedVariable("{{script.${it.key}}}", it.value) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Values saved by this session's scripts. Paste a reference into any template.",
            color = AppThemeColors.textMuted, fontSize = 12.sp,
        )
        // The hint shows only when no script has saved a value, and the list below is then empty.
        if (inspected.isEmpty()) {
            Text(
                "No script variables yet. A script line such as saveVariable(\"token\", response.body.token) saves one.",
                color = AppThemeColors.textSecondary, fontSize = 13.sp,
            )
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            inspected.forEach { variable ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(variable.reference, color = AppThemeColors.template, fontFamily = FontFamily.Monospace, fontSize = 13.sp, modifier = Modifier.width(280.dp))
                    Text(variable.value, color = AppThemeColors.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // The copy button puts the reference, not the value, on the system clipboard.
                    SmallIconButton(Icons.Default.ContentCopy) {
                        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(variable.reference), null)
                    }
                }
            }
        }
    }
}

/** One editable table cell. */
@Composable
private fun CellField(value: String, monospace: Boolean = false, onChange: (String) -> Unit) {
    // Cells are CELL_WIDTH wide, the same as each header column, so cells and titles line up.
    BasicTextField(
        value,
        onChange,
        Modifier.width(CELL_WIDTH).padding(2.dp).border(1.dp, AppThemeColors.border, AppRadius.xs)
            .background(AppThemeColors.surface, AppRadius.xs).padding(horizontal = 8.dp, vertical = 6.dp),
        singleLine = true,
        textStyle = TextStyle(
            color = AppThemeColors.textPrimary,
            fontSize = 13.sp,
            fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
        ),
        cursorBrush = SolidColor(AppThemeColors.accent),
    )
}

/** A focused one-line field: Enter hands over its text, Escape cancels. */
@Composable
private fun InlineNameField(initial: String, modifier: Modifier = Modifier, onCancel: () -> Unit, onDone: (String) -> Unit) {
    // The text is seeded once from initial; a later change to initial does not reset it.
    var text by remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    // Focus is requested once, when the field enters the composition, so typing can start at once.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Box(modifier.border(1.dp, AppThemeColors.accent, AppRadius.xs).padding(horizontal = 8.dp, vertical = 6.dp)) {
        BasicTextField(
            text,
            { text = it },
            Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent { event ->
                when (event.key) {
                    // Enter and Escape are consumed on both key down and key up, so the text field
                    // never sees them. They act only on key down, so one press acts once.
                    Key.Enter -> { if (event.type == KeyEventType.KeyDown) onDone(text); true }
                    Key.Escape -> { if (event.type == KeyEventType.KeyDown) onCancel(); true }
                    else -> false
                }
            },
            singleLine = true,
            textStyle = TextStyle(color = AppThemeColors.textPrimary, fontSize = 13.sp),
            cursorBrush = SolidColor(AppThemeColors.accent),
        )
    }
}

/** A compact icon-only button. */
@Composable
private fun SmallIconButton(icon: ImageVector, onClick: () -> Unit) {
    // The Box is clipped before clickable so the ripple keeps the rounded corners. The padding
    // makes the hit area 25 dp square (5 + 15 + 5) around the 15 dp icon.
    Box(Modifier.clip(AppRadius.xs).clickable(onClick = onClick).padding(5.dp)) {
        Icon(icon, null, Modifier.size(15.dp), tint = AppThemeColors.textMuted)
    }
}
