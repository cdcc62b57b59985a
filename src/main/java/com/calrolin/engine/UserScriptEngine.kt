package com.calrolin.engine

import com.calrolin.workspace.WorkspacePaths
import java.io.File
import java.util.HashMap
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.script.Compilable
import javax.script.CompiledScript
import javax.script.ScriptEngine
import javax.script.ScriptEngineManager
import javax.script.ScriptException

/**
 * Executes user Kotlin scripts (.kts) via the JSR-223 scripting engine
 * registered for the "kts" extension.
 */
class UserScriptEngine {

    private val engineManager = ScriptEngineManager()

    /**
     * All script work runs on this single daemon thread, including lazy
     * engine creation. It also serializes script execution.
     */
    private val engineThread: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "synapse-user-scripts").apply { isDaemon = true }
        }

    /**
     * Read and written only on engineThread, like compiled, so neither needs locking.
     */
    private var engine: ScriptEngine? = null

    /** Compiled scripts keyed by absolute path; invalidated on file change. */
    private val compiled = HashMap<String, Cached>()
    private class Cached(val script: CompiledScript, val lastModified: Long, val length: Long)

    private fun <T> onEngineThread(block: () -> T): T =
        try {
            engineThread.submit(Callable { block() }).get()
        } catch (e: ExecutionException) {
            // Unwraps the executor wrapper so a ScriptException from the block reaches execute's
            // ScriptException branch rather than the generic one.
            throw e.cause ?: e
        }

    private fun engine(): ScriptEngine? {
        val existing = engine
        if (existing != null) return existing
        val created = engineManager.getEngineByExtension("kts")
        // A null lookup is not stored, so each later call tries the lookup again.
        if (created != null) engine = created
        return created
    }

    /** Pay the engine's startup cost on the script thread; failures are ignored. */
    fun warmUp() {
        runCatching { onEngineThread { engine()?.eval("1") } }
    }

    /** Stop the worker and drop cached engine/compiled state. */
    fun close() {
        // Queued behind any pending scripts so state is cleared on the worker thread. runCatching
        // covers rejection when close runs a second time after shutdown.
        runCatching { engineThread.execute { compiled.clear(); engine = null } }
        engineThread.shutdown()
    }

    /** Map of script name → `.kts` file in the space's `scripts` directory. */
    fun listScripts(spaceDir: File): Map<String, File> {
        val dir = File(spaceDir, WorkspacePaths.SCRIPTS_DIR)
        if (!dir.isDirectory) return emptyMap()
        return dir.listFiles()
            ?.filter { it.isFile && it.extension == "kts" }
            ?.associate { it.nameWithoutExtension to it }
            ?: emptyMap()
    }

    /**
     * Execute [spaceDir]`/scripts/<scriptName>.kts` with [scriptContext] bound as
     * `context` and a fresh [ScriptResult] bound as `result`.
     */
    fun execute(
        spaceDir: File,
        scriptName: String,
        scriptContext: UserScriptContext,
    ): UserScriptResult {
        val file = File(File(spaceDir, WorkspacePaths.SCRIPTS_DIR), "$scriptName.kts")
        if (!file.exists()) {
            return UserScriptResult.Error("Script not found: $scriptName.kts")
        }

        return try {
            onEngineThread {
                val e = engine()
                    ?: return@onEngineThread UserScriptResult.Error("Kotlin scripting engine not available")

                val result = ScriptResult()
                // Bindings on the shared engine are overwritten on every run. Single-thread
                // execution keeps one run's context from leaking into another.
                e.put("context", scriptContext)
                e.put("result", result)
                compiledScript(e, file, scriptName).eval()
                UserScriptResult.Success(result.values)
            }
        } catch (e: ScriptException) {
            UserScriptResult.Error(
                message = "Script error in $scriptName: ${e.message}",
                details = ErrorMapper.stackTraceOf(e),
            )
        } catch (e: Throwable) {
            UserScriptResult.Error(
                message = "Unexpected error in $scriptName: ${e.message}",
                details = ErrorMapper.stackTraceOf(e),
            )
        }
    }

    private fun compiledScript(
        e: ScriptEngine,
        file: File,
        scriptName: String,
    ): CompiledScript {
        val compilable = e as? Compilable
            ?: throw ScriptException("Kotlin scripting engine cannot compile $scriptName.kts")
        val key = file.absolutePath
        val lm = file.lastModified()
        val len = file.length()
        compiled[key]?.let {
            // Reuse needs both timestamp and size unchanged. An edit keeping both would run the
            // stale compiled script.
            if (it.lastModified == lm && it.length == len) return it.script
        }
        // A compile failure throws before the cache write, so an earlier entry stays but
        // mismatches next time.
        val script = file.reader(Charsets.UTF_8).use { compilable.compile(it) }
        compiled[key] = Cached(script, lm, len)
        return script
    }
}
