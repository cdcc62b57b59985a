/*
 * Lays out the editor for the active tab: the request name, then the URL bar with its method menu
 * and resolved URL, then a row of section pills with the chosen section below them. Every control
 * writes through a DraftEdit, which applies its function to AppState.requestDraft at the moment it
 * runs and stores the result. sectionPills compares the current draft with one built from the
 * tab's saved request. From that comparison it marks each pill for content and for unsaved
 * changes. The remaining composables are small shared widgets (fields, key/value tables, check
 * boxes and pill rows) that these sections and the body editor build on.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.model.HttpMethod
import com.calrolin.ui.AppRadius
import com.calrolin.ui.AppState
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.state.EditableKeyValue
import com.calrolin.ui.state.RequestDraft

/** An edit of the active draft: the function gets the current draft and returns the new one. */
internal typealias DraftEdit = ((RequestDraft) -> RequestDraft) -> Unit

/** The active tab's request editor. */
@Composable
internal fun RequestEditor(appState: AppState, modifier: Modifier = Modifier) {
    // With no active tab only the hint is shown; return@Column leaves the Column's content lambda,
    // so nothing below it is composed.
    val tab = appState.activeTab
    Column(modifier.background(AppThemeColors.surface).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (tab == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Open a request from the sidebar", color = AppThemeColors.textMuted, fontSize = 13.sp)
            }
            return@Column
        }
        // Read for display only; each edit reads appState.requestDraft again when it runs.
        val draft = appState.requestDraft
        // Every edit reads the draft as it is now, so quick edits never build on a stale copy;
        // the setter pins a preview tab on its first edit.
        val edit: DraftEdit = { appState.requestDraft = it(appState.requestDraft) }
        EditorField(
            draft.name,
            { name -> edit { it.copy(name = name) } },
            Modifier.fillMaxWidth().testTag("request-name"),
            "Request name",
            style = monoStyle.copy(fontFamily = FontFamily.Default, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        )
        UrlBar(appState, draft, edit)
        // The saved request as a draft: each pill is marked dirty where the draft differs from it.
        val saved = remember(tab.request) { RequestDraft.from(tab.request) }
        // Unkeyed remember, so the chosen section stays the same when the active tab changes; it
        // starts at Params.
        var section by remember { mutableStateOf("Params") }
        // Pills are rebuilt on each composition, so their marks follow every keystroke.
        SectionPills(sectionPills(draft, saved), section) { section = it }
        // Takes all the height left after the name field, the URL bar and the pills.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (section) {
                // These manage their own scrolling: the JSON tree is a lazy list, the scripts
                // share the height.
                "Body" -> BodySection(draft, edit, tab.id)
                "Scripts" -> ScriptsSection(draft, edit)
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // There is no else branch: a label not listed here shows an empty scrolling
                    // column, so a new pill needs a case here too.
                    when (section) {
                        "Params" -> ParamsSection(draft, edit)
                        "Headers" -> KeyValueTable(draft.headerFields, "Header") { f -> edit { it.copy(headerFields = f(it.headerFields)) } }
                        "Auth" -> AuthSection(appState, draft, edit)
                        "Settings" -> SettingsSection(draft, edit)
                        "Dependencies" -> DependenciesSection(appState, tab, draft, edit)
                        "Wire" -> WireSection(appState, draft)
                    }
                }
            }
        }
    }
}

/**
 * One pill per section: marked when the section holds something, and when it differs from the
 * [saved] request.
 */
internal fun sectionPills(draft: RequestDraft, saved: RequestDraft): List<PillTab> {
    // The body fields are compared as one list, so a change to any of them, even only the mode,
    // marks Body dirty. Its content dot looks at the resolved body, file and parts instead.
    fun body(d: RequestDraft) = listOf(d.bodyMode, d.body, d.bodyTree, d.bodyFile, d.bodyParts, d.graphqlQuery, d.graphqlVariables, d.graphqlOperationName)
    // Settings have content as soon as any of these values differs from an empty draft's, for
    // example a timeout changed from the empty draft's value.
    fun settings(d: RequestDraft) = listOf(d.httpVersion, d.followRedirects, d.cookiesEnabled, d.timeoutMs)
    // Concatenated only to test emptiness; the dirty test compares the two lists apart, so moving
    // a line from pre to post still counts as a change.
    fun scripts(d: RequestDraft) = d.preScriptLines + d.postScriptLines
    // The list order is the order the pills are drawn in; Wire gets only its label.
    return listOf(
        PillTab("Params", draft.queryFields.isNotEmpty() || draft.pathParamFields.isNotEmpty(),
            draft.queryFields != saved.queryFields || draft.pathParamFields != saved.pathParamFields),
        PillTab("Headers", draft.headerFields.isNotEmpty(), draft.headerFields != saved.headerFields),
        PillTab("Body", draft.resolvedBody() != null || draft.resolvedBodyFile() != null || draft.resolvedBodyParts().isNotEmpty(),
            body(draft) != body(saved)),
        PillTab("Auth", draft.resolvedAuth() != null, draft.resolvedAuth() != saved.resolvedAuth()),
        PillTab("Scripts", scripts(draft).isNotEmpty(), draft.preScriptLines != saved.preScriptLines || draft.postScriptLines != saved.postScriptLines),
        PillTab("Settings", settings(draft) != settings(RequestDraft.empty()), settings(draft) != settings(saved)),
        PillTab("Dependencies", draft.dependencies.isNotEmpty(), draft.dependencies != saved.dependencies),
        PillTab("Wire"),
    )
}

/**
 * Selection is by label, so labels must be unique and must equal the strings RequestEditor matches
 * on.
 */
@Composable
private fun SectionPills(pills: List<PillTab>, selected: String, onSelect: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        pills.forEach { pill ->
            val active = pill.label == selected
            Row(
                Modifier.clip(AppRadius.pill)
                    .background(if (active) AppThemeColors.accentSoft else Color.Transparent)
                    .clickable { onSelect(pill.label) }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(pill.label, color = if (active) AppThemeColors.accentBright else AppThemeColors.textSecondary, fontSize = 12.sp)
                // The dot and the star are independent: a section can show content, a change, both
                // or neither.
                if (pill.hasContent) Dot(AppThemeColors.accent, 5.dp)
                if (pill.dirty) Text("*", color = AppThemeColors.warning, fontSize = 12.sp)
            }
        }
    }
}

/** The method picker and the URL field, with the URL as it resolves now below them. */
@Composable
private fun UrlBar(appState: AppState, draft: RequestDraft, edit: DraftEdit) {
    Row(
        Modifier.fillMaxWidth().clip(AppRadius.sm).background(AppThemeColors.elevated)
            .border(1.dp, AppThemeColors.border, AppRadius.sm).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Open state of the method menu, local to this bar.
        var open by remember { mutableStateOf(false) }
        Box {
            Text(
                draft.method.name, Modifier.clickable { open = true }.padding(horizontal = 4.dp),
                color = methodColor(draft.method), fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
            // Anchored to the Box around the method name; dismissing it closes the menu without an
            // edit.
            DropdownMenu(open, { open = false }) {
                HttpMethod.entries.forEach { method ->
                    DropdownMenuItem(
                        text = { Text(method.name, color = methodColor(method), fontSize = 12.sp, fontWeight = FontWeight.Bold) },
                        onClick = { open = false; edit { it.copy(method = method) } },
                        trailingIcon = { SelectedMethodDot(method == draft.method, method) },
                    )
                }
            }
        }
        // The focus flag is handed to the decoration slot together with the draft.
        val urlFocused = remember { mutableStateOf(false) }
        BasicTextField(
            draft.url,
            { url -> edit { it.withUrl(url) } },
            Modifier.weight(1f).onFocusChanged { urlFocused.value = it.isFocused }.testTag("request-url"),
            singleLine = true,
            textStyle = monoStyle.copy(fontSize = 13.sp),
            cursorBrush = SolidColor(AppThemeColors.accent),
            visualTransformation = TemplateTransformation,
            decorationBox = { inner -> UrlPlaceholderSlot(draft, urlFocused, inner) },
        )
    }
    // Subscribed, so the line follows a renamed selector or variable at once, not at the next edit.
    val workspace by appState.engine.workspaceState.collectAsState()
    // The let ignores workspace: reading it only makes this line recompose on workspace changes,
    // while the URL text itself comes from resolvedUrl.
    val resolved = workspace.let { appState.resolvedUrl() }
    // A blank URL hides the resolved line.
    if (draft.url.isNotBlank()) {
        Text(resolved, color = AppThemeColors.textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun ParamsSection(draft: RequestDraft, edit: DraftEdit) {
    // Emits straight into the caller's scrolling column and draws no container of its own.
    SectionLabel("Query parameters")
    KeyValueTable(draft.queryFields, "Parameter") { f -> edit { it.copy(queryFields = f(it.queryFields)) } }
    SectionLabel("Path variables")
    // The hint shows only while there are no path variables; the table below then draws no rows
    // and, with keys locked, no add row.
    if (draft.pathParamFields.isEmpty()) {
        Text("Write {{var.name}} in the URL to add a path variable.", color = AppThemeColors.textMuted, fontSize = 12.sp)
    }
    // The names follow the URL; only the values are typed here.
    KeyValueTable(draft.pathParamFields, "Variable", keysEditable = false) { f -> edit { it.copy(pathParamFields = f(it.pathParamFields)) } }
}

/**
 * Key/value rows, each with its enabled flag, key, value and a remove action, then a row to add
 * one. With [keysEditable] off the keys are read-only and no row can be added.
 */
@Composable
internal fun KeyValueTable(
    rows: List<EditableKeyValue>,
    keyHint: String,
    keysEditable: Boolean = true,
    update: ((List<EditableKeyValue>) -> List<EditableKeyValue>) -> Unit,
) {
    // Each row's set rewrites only its own index inside update, which receives the current list:
    // for rows [a, b] and i = 0 only a is transformed.
    rows.forEachIndexed { i, row ->
        fun set(transform: (EditableKeyValue) -> EditableKeyValue) = update { list -> list.mapIndexed { j, r -> if (j == i) transform(r) else r } }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CheckToggle(row.enabled, { set { it.copy(enabled = !it.enabled) } })
            // With keysEditable false the keys are shown but cannot be typed into; values can
            // always be edited.
            EditorField(row.key, { key -> set { it.copy(key = key) } }, Modifier.weight(0.4f), keyHint, readOnly = !keysEditable)
            EditorField(row.value, { value -> set { it.copy(value = value) } }, Modifier.weight(0.6f), "Value", TemplateTransformation)
            // Removes by position: removing i = 1 from [a, b, c] leaves [a, c].
            RemoveAction { update { list -> list.filterIndexed { j, _ -> j != i } } }
        }
    }
    // New rows start with an empty key and value; none can be added while keys are locked.
    if (keysEditable) OptionPill("+ $keyHint", false, { update { it + EditableKeyValue("", "") } })
}

/**
 * A getter, so each read builds a new style with the colour that AppThemeColors.textPrimary has at
 * that moment.
 */
internal val monoStyle: TextStyle
    get() = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp, color = AppThemeColors.textPrimary)

/** A plain monospace field on a soft fill, showing [placeholder] while empty. */
@Composable
internal fun EditorField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    transformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = true,
    readOnly: Boolean = false,
    style: TextStyle = monoStyle,
) {
    // The caller's modifier comes first, so its size and weight apply before the clip, fill and
    // padding added here; the placeholder is drawn only while value is empty.
    BasicTextField(
        value, onValueChange,
        modifier.clip(AppRadius.xs).background(AppThemeColors.elevated).padding(horizontal = 8.dp, vertical = 5.dp),
        readOnly = readOnly,
        singleLine = singleLine,
        textStyle = style,
        cursorBrush = SolidColor(AppThemeColors.accent),
        visualTransformation = transformation,
        decorationBox = { inner ->
            if (value.isEmpty()) Text(placeholder, style = style.copy(color = AppThemeColors.textMuted))
            inner()
        },
    )
}

/** [EditorField] under a small [label]; values may hold `{{…}}` templates. */
@Composable
internal fun LabeledField(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String = "", singleLine: Boolean = true) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The label is uppercased for display only.
        Text(label.uppercase(), color = AppThemeColors.textMuted, fontSize = 10.sp)
        // Always passes TemplateTransformation, whereas EditorField on its own defaults to no
        // transformation.
        EditorField(value, onValueChange, Modifier.fillMaxWidth(), placeholder, TemplateTransformation, singleLine)
    }
}

@Composable
internal fun SectionLabel(text: String) {
    Text(text, color = AppThemeColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
}

/** A small check box, with an optional [label] beside it. */
@Composable
internal fun CheckToggle(checked: Boolean, onToggle: () -> Unit, label: String? = null) {
    // The whole row, box and label together, is the click target.
    Row(
        Modifier.clip(AppRadius.xs).clickable(onClick = onToggle).padding(2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Canvas(
            Modifier.size(14.dp).clip(AppRadius.xs)
                .background(if (checked) AppThemeColors.accentSolid else Color.Transparent)
                .border(1.dp, if (checked) AppThemeColors.accentSolid else AppThemeColors.border, AppRadius.xs),
        ) {
            if (checked) {
                // Converts 1.6 dp into pixels with the current density.
                val stroke = 1.6.dp.toPx()
                // The tick bends at 42% across and 70% down; on the 14 dp box it runs from about
                // (3.1, 7) to (5.9, 9.8) to (10.9, 4.2) dp.
                val mid = Offset(size.width * 0.42f, size.height * 0.7f)
                drawLine(Color.White, Offset(size.width * 0.22f, size.height * 0.5f), mid, stroke)
                drawLine(Color.White, mid, Offset(size.width * 0.78f, size.height * 0.3f), stroke)
            }
        }
        // Without a label only the box is drawn, still inside the clickable row.
        if (label != null) Text(label, color = AppThemeColors.textSecondary, fontSize = 12.sp)
    }
}

@Composable
internal fun RemoveAction(onClick: () -> Unit) {
    // The cross is a text glyph, so its size follows fontSize, and the 4 dp padding widens the
    // clickable area around it.
    Text("✕", Modifier.clip(AppRadius.xs).clickable(onClick = onClick).padding(4.dp), color = AppThemeColors.textMuted, fontSize = 12.sp)
}

/** One row of [OptionPill]s, the [selected] one filled. */
@Composable
internal fun <T> ChoicePills(options: List<Pair<String, T>>, selected: T, onSelect: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Selection compares values by equals; with the Boolean options of the multipart type
        // switch, exactly one of the two pills is filled.
        options.forEach { (label, value) -> OptionPill(label, value == selected, { onSelect(value) }) }
    }
}

/** A multi-line editor filling its share of the column, coloured by [transformation]. */
@Composable
internal fun ColumnScope.CodeArea(value: String, onValueChange: (String) -> Unit, transformation: VisualTransformation, placeholder: String, weight: Float = 1f) {
    // A multi-line field of bounded height scrolls its own text.
    EditorField(value, onValueChange, Modifier.weight(weight).fillMaxWidth(), placeholder, transformation, singleLine = false)
}
