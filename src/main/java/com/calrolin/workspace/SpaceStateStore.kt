package com.calrolin.workspace

import java.io.File

import kotlinx.serialization.Serializable

/**
 * Persists per-space UI state (e.g. active selector values) as one JSON file per space under [baseDir],
 * keeping spaces untouched on disk.
 */
class SpaceStateStore(private val baseDir: File = defaultBaseDir()) {

    @Serializable
    data class SpaceState(
        val selectorValues: Map<String, String> = emptyMap(),
    )

    /**
     * A missing or undecodable state file gives an empty SpaceState.
     */
    fun load(spaceDir: File): SpaceState = store(spaceDir).load() ?: SpaceState()

    /**
     * transform always receives a value, the default state when nothing is stored.
     */
    fun update(spaceDir: File, transform: (SpaceState) -> SpaceState) {
        val current = load(spaceDir)
        store(spaceDir).save(transform(current))
    }

    fun delete(spaceDir: File) {
        store(spaceDir).delete()
    }

    /**
     * State is kept under baseDir, outside spaceDir. The file name comes from
     * AppData.spaceKey(spaceDir).
     */
    private fun store(spaceDir: File) =
        JsonFileStore(File(baseDir, "${AppData.spaceKey(spaceDir)}.json"), SpaceState.serializer())

    companion object {
        fun defaultBaseDir(): File = File(AppData.directory(), "state")
    }
}
