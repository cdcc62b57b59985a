package com.calrolin.engine

/**
 * One parsed line of a script.
 *
 * Recognized lines:
 *   saveVariable("NAME", expression) — saves the value of an expression
 *     into the script's variables
 *   runScript("other.kts")           — runs another script file
 *   clearScriptVariables()           — clears the variables
 *
 * Blank lines and lines starting with "//" or "#" are skipped.
 * Parsing is strict: an unrecognized line becomes [Invalid] with a message
 * naming the line, never silently dropped.
 */
sealed interface ScriptLine {
    data class SaveVariable(val name: String, val expression: String) : ScriptLine
    data object Skip : ScriptLine
    data class RunScript(val scriptName: String) : ScriptLine
    data object ClearVariables : ScriptLine
    data class Invalid(val message: String) : ScriptLine

    companion object {
        /** Call-shaped keyword for the variable save step. */
        const val SAVE_VARIABLE = "saveVariable"

        /** Call-shaped keyword for running another script. */
        const val RUN_SCRIPT = "runScript"

        /** Call-shaped keyword for clearing all script variables. */
        const val CLEAR_SCRIPT_VARIABLES = "clearScriptVariables()"

        /**
         * The expression starts at the first non-space character after the comma and stops before
         * the spaces and ")" at the end. So saveVariable( "X" , f(a) ) gives name X and expression
         * "f(a)".
         */
        private val saveVariableCall = Regex("""^saveVariable\(\s*"([^"]+)"\s*,\s*(\S.*?)\s*\)$""")
        private val runScriptCall = Regex("""^runScript\(\s*"([^"]+)"\s*\)$""")

        // Old syntax, recognized only to produce a helpful migration message.
        private val legacyAssignment = Regex("""^([A-Za-z_][A-Za-z0-9_\-]*)\s*=\s*(.*)$""")
        private val USAGE =
            "Use saveVariable(\"NAME\", source.path), runScript(\"name.kts\") or clearScriptVariables()."

        fun parse(line: String): ScriptLine {
            val trimmed = line.trim()
            // Comments are checked before any call, so "# saveVariable(...)" is skipped, not run.
            if (trimmed.isEmpty() ||
                trimmed.startsWith("//") ||
                trimmed.startsWith("#")
            ) {
                return Skip
            }

            // Only this keyword ignores case and may omit "()". saveVariable and runScript must
            // match exactly.
            if (trimmed.equals(CLEAR_SCRIPT_VARIABLES, ignoreCase = true) ||
                trimmed.equals(CLEAR_SCRIPT_VARIABLES.removeSuffix("()"), ignoreCase = true)
            ) {
                return ClearVariables
            }

            saveVariableCall.matchEntire(trimmed)?.let { match ->
                val (name, expression) = match.destructured
                return SaveVariable(name.trim(), expression)
            }

            runScriptCall.matchEntire(trimmed)?.let { match ->
                val name = match.groupValues[1].trim().removeSuffix(".kts")
                if (name.isNotBlank()) return RunScript(name)
            }

            return Invalid(invalidMessage(trimmed))
        }

        /** A precise reason plus the expected shape for a line that could not be parsed. */
        private fun invalidMessage(line: String): String = when {
            // For example, "run: setup" suggests runScript("setup.kts"), and a bare "run:"
            // suggests "name.kts".
            line.startsWith("run:") ->
                "\"$line\" is no longer supported — write runScript(\"${
                    line.removePrefix("run:").trim().ifBlank { "name" }
                }.kts\")."
            line.startsWith("saveVariable(") ->
                "\"$line\" is not a valid call — write saveVariable(\"NAME\", source.path) with the name in double quotes."
            line.startsWith("runScript(") ->
                "\"$line\" is not a valid call — write runScript(\"name.kts\") with the file name in double quotes."
            // Legacy names may contain "-", which is copied unchanged into the suggested
            // saveVariable call.
            legacyAssignment.matches(line) ->
                legacyAssignment.matchEntire(line)!!.destructured.let { (name, expr) ->
                    "\"$line\" is no longer supported — write saveVariable(\"$name\", ${expr.trim()})."
                }
            else ->
                "Unrecognized script line \"$line\". $USAGE"
        }
    }
}
