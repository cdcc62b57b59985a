/*
 * Edits the request body in whichever mode the draft is in, and also the pre- and post-request
 * scripts. Each control turns a user change into a DraftEdit call. The function in that call
 * receives the latest draft and returns a copy, so these composables keep no copy of the body. The
 * only local state is the set of folded JSON nodes. Multipart rows and the JSON tree change their
 * lists inside that function, reading them from the draft handed in rather than from the one drawn
 * on screen.
 */
package com.calrolin.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolin.model.MultipartPart
import com.calrolin.ui.AppThemeColors
import com.calrolin.ui.state.BodyMode
import com.calrolin.ui.state.JsonNode
import com.calrolin.ui.state.RequestDraft
import com.calrolin.ui.state.visibleRows
import java.io.File

/** The body in its [BodyMode]: the mode pills, then that mode's editor. */
@Composable
internal fun BodySection(draft: RequestDraft, edit: DraftEdit, tabId: String) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Table is offered only while the body can be read as a JSON tree.
        val modes = BodyMode.entries.filter { it != BodyMode.Table || draft.bodyTableAvailable }
        // Pills are labelled with the enum names in declaration order, with Table left out while
        // it is filtered away.
        ChoicePills(modes.map { it.name to it }, draft.bodyMode) { mode -> edit { it.withBodyMode(mode) } }
        when (draft.bodyMode) {
            BodyMode.Raw -> CodeArea(draft.body, { body -> edit { it.copy(body = body) } }, BodySyntaxTransformation, "JSON, XML or text")
            BodyMode.Table -> JsonTreeEditor(draft, edit, tabId)
            BodyMode.GraphQL -> {
                SectionLabel("Query")
                // Weights split the height the code areas share: with the query at 2f and the
                // variables at 1f, the query gets twice the variables' share.
                CodeArea(draft.graphqlQuery, { q -> edit { it.copy(graphqlQuery = q) } }, GraphqlSyntaxTransformation, "query { … }", 2f)
                SectionLabel("Variables")
                CodeArea(draft.graphqlVariables, { v -> edit { it.withGraphqlVariables(v) } }, BodySyntaxTransformation, "{ \"id\": 1 }")
                // The flag comes from the draft, and the variables field above keeps showing
                // draft.graphqlVariables whether or not it is set.
                if (draft.graphqlVariablesInvalid) {
                    Text("The variables are not a JSON object: the last valid ones are sent.", color = AppThemeColors.rose, fontSize = 11.sp)
                }
                LabeledField("Operation name", draft.graphqlOperationName, { n -> edit { it.copy(graphqlOperationName = n) } })
            }
            BodyMode.Multipart -> MultipartEditor(draft.bodyParts, edit)
            BodyMode.Binary -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OptionPill("Choose file…", false, {
                    // The picker opens in the folder of the current file, or gets null when none
                    // is chosen; if it returns null the draft is left as it is.
                    pickAttachmentFile(draft.bodyFile?.parentFile)?.let { file -> edit { it.copy(bodyFile = file) } }
                })
                Text(draft.bodyFile?.path ?: "No file chosen", color = AppThemeColors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** The JSON body as a tree of rows to edit, rename, add, remove and move; folds are kept per tab. */
@Composable
private fun ColumnScope.JsonTreeEditor(draft: RequestDraft, edit: DraftEdit, tabId: String) {
    // Ids of folded nodes; remember(tabId) drops the set and starts from an empty one whenever a
    // different tab id comes in.
    val collapsed = remember(tabId) { mutableStateOf(setOf<Long>()) }
    val root = draft.bodyTree
    // Rows are rebuilt on every composition from the tree and the fold set, so folding or
    // unfolding needs no edit to the draft.
    val rows = root.visibleRows(collapsed.value)
    val onRootChange: (JsonNode) -> Unit = { tree -> edit { it.copy(bodyTree = tree) } }
    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        // Keys are node ids, so a row keeps its item state when rows above it fold or move; the
        // lazy list requires these ids to be distinct among the visible rows.
        items(rows.size, key = { rows[it].node.id }) { index -> JsonTreeItemContent(rows, onRootChange, root, collapsed, index) }
        item {
            // Reads the tree from the draft passed to the edit, not the root captured here, and
            // adds the new node under that tree's root id.
            OptionPill("+ Add", false, { edit { it.copy(bodyTree = addChildNode(it.bodyTree, it.bodyTree.id)) } })
        }
    }
}

/** Text and file parts; a file part's file is chosen with [pickAttachmentFile]. */
@Composable
private fun ColumnScope.MultipartEditor(parts: List<MultipartPart>, edit: DraftEdit) {
    // Applies transform to the parts of the draft given to the edit, not to the parts list this
    // call was composed with.
    fun update(transform: (List<MultipartPart>) -> List<MultipartPart>) = edit { it.copy(bodyParts = transform(it.bodyParts)) }
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        parts.forEachIndexed { i, part ->
            fun set(transform: (MultipartPart) -> MultipartPart) = update { list -> list.mapIndexed { j, p -> if (j == i) transform(p) else p } }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CheckToggle(part.enabled, { set { it.copy(enabled = !it.enabled) } })
                EditorField(part.name, { name -> set { it.copy(name = name) } }, Modifier.weight(0.35f), "Name", TemplateTransformation)
                // Switching changes only type; filePath, fileName and value stay on the part, so
                // switching back shows them again.
                ChoicePills(listOf("Text" to false, "File" to true), part.isFile) { file ->
                    set { it.copy(type = if (file) MultipartPart.TYPE_FILE else MultipartPart.TYPE_TEXT) }
                }
                if (part.isFile) {
                    Text(
                        part.fileName ?: part.filePath ?: "Choose file…",
                        Modifier.weight(0.65f).clickable {
                            // Starts the picker in the folder of the stored path and keeps both
                            // the absolute path and the bare name; the label shows the name first.
                            pickAttachmentFile(part.filePath?.let { File(it).parentFile })?.let { file ->
                                set { it.copy(filePath = file.absolutePath, fileName = file.name) }
                            }
                        },
                        color = AppThemeColors.accent, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    EditorField(part.value, { value -> set { it.copy(value = value) } }, Modifier.weight(0.65f), "Value", TemplateTransformation)
                }
                // Drops by position: removing i = 0 from [a, b] leaves [b].
                RemoveAction { update { list -> list.filterIndexed { j, _ -> j != i } } }
            }
        }
        // Appends a part built with MultipartPart's defaults.
        OptionPill("+ Part", false, { update { it + MultipartPart() } })
    }
}

/** Pre- and post-request script lines, one script call a line. */
@Composable
internal fun ScriptsSection(draft: RequestDraft, edit: DraftEdit) {
    // An empty editor holds no lines rather than one empty line.
    fun lines(text: String) = if (text.isEmpty()) emptyList() else text.split("\n")
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionLabel("Pre-request")
        // Lines are joined for display and split back on every change, so typing a newline after a
        // line gives that line followed by an empty one.
        CodeArea(draft.preScriptLines.joinToString("\n"), { t -> edit { it.copy(preScriptLines = lines(t)) } }, ScriptSyntaxTransformation, "runScript(\"sign.kts\")")
        SectionLabel("Post-request")
        CodeArea(draft.postScriptLines.joinToString("\n"), { t -> edit { it.copy(postScriptLines = lines(t)) } }, ScriptSyntaxTransformation, "saveVariable(\"itemId\", response.body.id)")
    }
}
