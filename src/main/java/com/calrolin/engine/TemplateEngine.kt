package com.calrolin.engine

import com.calrolin.model.Selector
import com.calrolin.model.SelectorOption

/**
 * Replaces {{...}} tokens in templates.
 * Stateless and error-resilient: unknown tokens are left unchanged (fail gracefully).
 */
class TemplateEngine(
    private val scriptRegistry: ScriptRegistry,
    private val scriptVariableStore: ScriptVariableStore? = null,
    private val secretsStore: SecretsStore? = null
) {
    /**
     * Resolve templates in a string (URL, header value, etc.).
     */
    fun resolve(template: String, context: RequestExecutionContext): String =
        resolve(template, context, 0, emptySet())

    private companion object {
        // Safety cap against pathological deep nesting.
        const val MAX_DEPTH = 10
    }

    /**
     * Resolve templates in every header value.
     */
    fun resolveHeaders(
        headers: Map<String, String>,
        context: RequestExecutionContext
    ): Map<String, String> =
        headers.mapValues { (_, v) -> resolve(v, context) }

    /**
     * Resolve templates in every query param value.
     */
    fun resolveQueryParams(
        params: Map<String, String>,
        context: RequestExecutionContext
    ): Map<String, String> =
        params.mapValues { (_, v) -> resolve(v, context) }

    /**
     * Core resolution method.
     * Supports nesting up to MAX_DEPTH passes and detects direct reference cycles
     * (e.g. `selector.token.key` resolving to `{{var.loop}}` which resolves back to the
     * same selector). Cycles terminate cleanly by leaving the original token unchanged.
     */
    private fun resolve(
        template: String,
        context: RequestExecutionContext,
        depth: Int,
        resolving: Set<String>
    ): String {
        // Templates nested deeper than MAX_DEPTH come back as literal text, and text without "{{"
        // skips the scan.
        if (depth > MAX_DEPTH || !template.contains("{{")) return template

        // Walk balanced {{ ... }} pairs in a single forward scan. Each "{{" is matched
        // with its own depth-tracked closing "}}" so nested templates
        // (e.g. "{{selector.x.{{var.k}}}}") expand inner-first.
        val out = StringBuilder(template.length)
        var i = 0
        while (i < template.length) {
            val start = template.indexOf("{{", i)
            if (start < 0) { out.append(template, i, template.length); break }
            val end = matchingClose(template, start)
            // An unbalanced "{{" has no closing pair, so the rest of the template is copied
            // through unchanged.
            if (end < 0) { out.append(template, i, template.length); break }
            out.append(template, i, start)
            val raw = template.substring(start, end + 2)
            // Resolve any nested tokens first so "{{var.{{var.k}}}}" looks up the inner
            // value as the key.
            val expr = resolve(template.substring(start + 2, end), context, depth + 1, resolving).trim()
            // A null result keeps the original token, including its braces, so unknown or cyclic
            // references stay visible.
            out.append(resolveExpr(expr, context, resolving) ?: raw)
            i = end + 2
        }
        return out.toString()
    }

    /** Index of the "}}" that balances the "{{" at [start], tolerating nested tokens; -1 if none. */
    private fun matchingClose(s: String, start: Int): Int {
        var depth = 0
        var i = start
        while (i < s.length - 1) {
            when {
                s[i] == '{' && s[i + 1] == '{' -> { depth++; i += 2 }
                s[i] == '}' && s[i + 1] == '}' -> {
                    // Returns the index of the first '}' of the balancing pair. For "{{a{{b}}}}",
                    // depth goes 1, 2, 1, 0, and the result is 8.
                    if (--depth == 0) return i
                    i += 2
                }
                else -> i++
            }
        }
        return -1
    }

    private fun resolveExpr(
        expr: String,
        context: RequestExecutionContext,
        resolving: Set<String>
    ): String? {
        // An expression with no dot, such as "{{foo}}", or one ending in a dot yields null and
        // stays literal.
        val suffix = expr.substringAfter('.', "")
        if (suffix.isEmpty()) return null
        val prefix = expr.substringBefore('.')
        return when (prefix) {
            "selector" -> resolveSelector(suffix, context, resolving)
            "var" -> resolveVar(suffix, context, resolving)
            "script" -> resolveScript(suffix)
            "secrets" -> secretsStore?.get(suffix)
            else -> null
        }
    }

    /**
     * Resolve a selector reference.
     * - `selector.<id>` → the selected option's value
     * - `selector.<id>.<varKey>` → variables[varKey] from the selected option
     */
    private fun resolveSelector(
        suffix: String,
        context: RequestExecutionContext,
        resolving: Set<String>
    ): String? {
        // suffix = "<id>" or "<id>.<varKey>"
        val selectorId = if (suffix.contains('.')) suffix.substringBefore('.') else suffix
        // Only the first dot splits the suffix, so "a.b.c" means selector "a" with variable key
        // "b.c".
        val varKey = suffix.substringAfter('.', "")

        val selector = context.selectors.find { it.id == selectorId }
            ?: return null

        // The selected value is stored in context.selectorValues.
        // Fall back to the defaultValue or first option's value
        val selectedValue = context.selectorValues[selectorId]
            ?: selector.defaultValue
            ?: selector.options.firstOrNull()?.value
            ?: return null

        if (varKey.isEmpty()) return selectedValue

        // Find the option that matches the selected value and return the requested variable.
        // Variable values may themselves contain templates; resolve them, guarding cycles.
        val option = selector.options.firstOrNull { it.value == selectedValue } ?: return null
        val raw = option.variables?.get(varKey) ?: return null
        if (!raw.contains("{{")) return raw
        val key = "$selectorId.$varKey"
        if (key in resolving) return null
        // Depth restarts at 0 here because the resolving set, not the depth cap, is what stops
        // cycles through variable values.
        return resolve(raw, context, 0, resolving + key)
    }

    /**
     * Resolve a var reference: `var.<name>` → value of the named runtime variable.
     * Values that themselves contain templates are resolved, guarding cycles.
     */
    private fun resolveVar(
        name: String,
        context: RequestExecutionContext,
        resolving: Set<String>
    ): String? {
        val raw = context.customVariables[name] ?: return null
        if (!raw.contains("{{")) return raw
        // The NUL separator keeps these keys apart from selector keys, so a var named "a.b" never
        // matches selector "a" with key "b".
        val key = "var\u0000$name"
        if (key in resolving) return null
        return resolve(raw, context, 0, resolving + key)
    }

    /**
     * Resolve a script reference.
     * Form A: {{script.<name>}} → execute <name> with no params.
     * Form B: {{script.<name>(arg1, arg2)}} → execute "<name>()" with positional args.
     */
    private fun resolveScript(scriptRaw: String): String? {
        // A stored runtime script variable takes precedence over executing a script.
        scriptVariableStore?.get(scriptRaw)?.let { return it }

        val (scriptName, scriptParams) = parseScriptCall(scriptRaw)
        return scriptRegistry.execute(scriptName, scriptParams)
    }

    /**
     * Parse `name(arg1, arg2, ...)` into ("name()", {"0": arg1, "1": arg2, ...}).
     * Anything else is passed through as the script name with no params.
     */
    private fun parseScriptCall(scriptRaw: String): Pair<String, Map<String, String>> {
        val parenStart = scriptRaw.indexOf('(')
        // Without a '(' and a trailing ')', the text is the script name as written. For example,
        // "f(x" is not treated as a call.
        if (parenStart < 0 || !scriptRaw.endsWith(")")) {
            return Pair(scriptRaw, emptyMap())
        }
        val name = scriptRaw.substring(0, parenStart) + "()"
        val argsStr = scriptRaw.substring(parenStart + 1, scriptRaw.length - 1).trim()
        if (argsStr.isEmpty()) return Pair(name, emptyMap())
        // Arguments are split on every comma with no quoting, so "f(a, b)" gives "f()" with
        // {"0":"a","1":"b"}.
        val params = argsStr.split(",").mapIndexed { i, v -> i.toString() to v.trim() }.toMap()
        return Pair(name, params)
    }
}
