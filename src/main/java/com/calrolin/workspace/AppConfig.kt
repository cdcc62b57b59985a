package com.calrolin.workspace

import java.io.File
import kotlinx.serialization.Serializable

/**
 * Persistent app configuration stored in the user config directory.
 * Located at ~/.config/synapse/config.json on Linux (or $XDG_CONFIG_HOME/synapse),
 * ~/Library/Application Support/Synapse/config.json on macOS,
 * %APPDATA%\Synapse\config.json on Windows.
 */
object AppConfig {

    /**
     * Defaults read the live JVM and environment. Passing the values in lets callers pick a
     * platform's path without running on it. Matching is case-insensitive, and any other or empty
     * OS name takes the XDG branch.
     */
    fun configFile(
        userHome: File = File(System.getProperty("user.home")),
        osName: String = System.getProperty("os.name", ""),
        appDataEnv: String? = System.getenv("APPDATA"),
        xdgConfigHome: String? = System.getenv("XDG_CONFIG_HOME"),
    ): File {
        val dir = when {
            osName.contains("Mac", true) ->
                File(userHome, "Library/Application Support/Synapse")
            osName.contains("Win", true) ->
                if (appDataEnv != null) File(appDataEnv, "Synapse")
                else File(userHome, "AppData/Roaming/Synapse")
            else ->
                if (xdgConfigHome != null) File(xdgConfigHome, "synapse")
                else File(userHome, ".config/synapse")
        }
        return File(dir, "config.json")
    }

    /**
     * Fields with defaults may be absent from a stored file and still decode. spacesDirectory has
     * no default, so it must always be present.
     */
    @Serializable
    data class Config(
        val spacesDirectory: String,
        val downloadDirectory: String? = null,
        val darkMode: Boolean = true,
        val horizontalLayout: Boolean = true,
        val aiSkillsDirectory: String? = null,
    )

    /** @return null if no config exists yet. */
    fun load(file: File = configFile()): Config? =
        JsonFileStore(file, Config.serializer()).load()

    fun save(config: Config, file: File = configFile()) =
        JsonFileStore(file, Config.serializer()).save(config)

    /** Update only the spacesDirectory, preserving other settings (or creating a new config). */
    fun saveSpacesDirectory(path: String, file: File = configFile()) {
        val current = load(file)
        /**
         * Only this setter creates a file when none exists, since spacesDirectory is the one value
         * a Config cannot be built without.
         */
        save(current?.copy(spacesDirectory = path) ?: Config(spacesDirectory = path), file)
    }

    /** Update only the downloadDirectory, preserving other settings. No-op if no config exists. */
    fun saveDownloadDirectory(path: String, file: File = configFile()) {
        // Each setter reloads the file first, so settings written since the last load are kept.
        val current = load(file) ?: return
        save(current.copy(downloadDirectory = path), file)
    }

    /** Update only the aiSkillsDirectory, preserving other settings. No-op if no config exists. */
    fun saveAiSkillsDirectory(path: String, file: File = configFile()) {
        val current = load(file) ?: return
        save(current.copy(aiSkillsDirectory = path), file)
    }

    /** Update only the darkMode setting, preserving other settings. No-op if no config exists. */
    fun saveDarkMode(dark: Boolean, file: File = configFile()) {
        val current = load(file) ?: return
        save(current.copy(darkMode = dark), file)
    }

    /** Update only the horizontalLayout setting, preserving other settings. No-op if no config exists. */
    fun saveHorizontalLayout(horizontal: Boolean, file: File = configFile()) {
        val current = load(file) ?: return
        save(current.copy(horizontalLayout = horizontal), file)
    }

    /** Delete the config file. */
    fun clear(file: File = configFile()) {
        // A missing file is not an error; the result of delete is ignored.
        file.delete()
    }
}
