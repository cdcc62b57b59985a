package com.calrolin.engine

import com.calrolin.workspace.AppData
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Space-scoped secrets, encrypted at rest. Import a legacy `.env` via
 * [importEnv]; values live in `<baseDir>/<key>.enc.json`, by default under
 * `AppData/secrets`.
 */
class SecretsStore(
    private val crypto: LocalSecretCrypto = LocalSecretCrypto(),
    private val baseDir: File = defaultBaseDir()
) {
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }
    private val _secrets = MutableStateFlow<Map<String, String>>(emptyMap())
    val secrets: StateFlow<Map<String, String>> = _secrets.asStateFlow()

    val hasSecrets: Boolean get() = _secrets.value.isNotEmpty()

    fun get(key: String): String? = _secrets.value[key]

    fun keys(): Set<String> = _secrets.value.keys

    /** Load the secrets for [spaceDir] into memory (empty map if none yet). */
    fun loadFor(spaceDir: File) {
        val file = secretsFile(spaceDir)
        _secrets.value = if (!file.exists()) {
            emptyMap()
        } else runCatching {
            // Any read or parse failure, or a top-level value that is not an object, yields an
            // empty map rather than an error.
            val obj = json.parseToJsonElement(file.readText()) as? JsonObject ?: return@runCatching emptyMap()
            obj.mapNotNull { (k, v) ->
                val token = (v as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                crypto.decryptOrNull(token)?.let { k to it }
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    /** Import `KEY=VALUE` lines from a legacy `.env` into this space's store.
     * Returns how many variables were imported; leaves the `.env` file itself
     * untouched. */
    fun importEnv(spaceDir: File, envFile: File): Int {
        val incoming = EnvParser.parse(envFile.readText())
        if (incoming.isEmpty()) return 0
        // Write to disk before updating memory, so a failed write leaves the in-memory map
        // matching the file. On duplicate names the imported value wins.
        persist(spaceDir, _secrets.value + incoming)
        _secrets.value = _secrets.value + incoming
        return incoming.size
    }

    fun put(spaceDir: File, key: String, value: String) {
        persist(spaceDir, _secrets.value + (key to value))
        _secrets.value = _secrets.value + (key to value)
    }

    fun remove(spaceDir: File, key: String) {
        // Removing an absent key still rewrites the file with the current map.
        persist(spaceDir, _secrets.value - key)
        _secrets.value = _secrets.value - key
    }

    /** Forget the in-memory copy (e.g. when switching spaces). */
    fun clear() {
        _secrets.value = emptyMap()
    }

    /**
     * Delete every stored secret for this space — the encrypted file and the
     * in-memory copy. Returns how many names were dropped.
     */
    fun deleteAll(spaceDir: File): Int {
        val count = _secrets.value.size
        persist(spaceDir, emptyMap())
        _secrets.value = emptyMap()
        return count
    }

    /**
     * Export the decrypted secrets to [targetDir] as `KEY=VALUE` lines, sorted
     * by name. Returns how many were written. IO errors propagate to the caller.
     */
    fun exportEnv(targetDir: File, spaceName: String): Int {
        val snapshot = _secrets.value
        if (snapshot.isEmpty()) return 0
        val body = snapshot.entries.sortedBy { it.key }.joinToString("\n") { "${it.key}=${it.value}" }
        targetDir.mkdirs()
        File(targetDir, "${spaceName}_secrets.env").writeText(body + "\n")
        return snapshot.size
    }

    /**
     * Replace every secret value found in [text] with its `***NAME***`
     * placeholder (values sorted longest-first so a short secret doesn't
     * clobber a longer one that contains it). Empty values are ignored.
     */
    fun mask(text: String): String {
        if (text.isEmpty() || _secrets.value.isEmpty()) return text
        var out = text
        for ((name, value) in _secrets.value.entries.filter { it.value.isNotEmpty() }
            .sortedByDescending { it.value.length }) {
            // Longest first: with A="abc" and B="abcdef", the text "abcdef" becomes "***B***"
            // rather than "***A***def".
            out = out.replace(value, "***$name***")
        }
        return out
    }

    private fun persist(spaceDir: File, secrets: Map<String, String>) {
        val file = secretsFile(spaceDir)
        file.parentFile?.mkdirs()
        // An empty map removes the file instead of writing `{}`, so the next load takes the
        // missing-file branch.
        if (secrets.isEmpty()) { file.delete(); return }
        val obj = JsonObject(secrets.mapValues { JsonPrimitive(crypto.encrypt(it.value)) })
        file.writeText(json.encodeToString(JsonObject.serializer(), obj))
    }

    private fun secretsFile(spaceDir: File): File = secretsFile(spaceDir, baseDir)

    companion object {
        fun defaultBaseDir(): File = File(AppData.directory(), "secrets")

        private fun secretsFile(spaceDir: File, baseDir: File): File =
            File(baseDir, "${AppData.spaceKey(spaceDir)}.enc.json")

        /** Delete the persisted secrets for [spaceDir]. No-op when none. */
        fun forget(spaceDir: File, baseDir: File = defaultBaseDir()) {
            // File.delete returns false when the file is absent, so no check is needed.
            secretsFile(spaceDir, baseDir).delete()
        }
    }
}
