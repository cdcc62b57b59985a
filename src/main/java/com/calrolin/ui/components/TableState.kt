package com.calrolin.ui.components

/** Columns and rows of a table, held together. */
internal data class TableState(val columns: List<OptionColumn>, val rows: List<VariableRow>)
