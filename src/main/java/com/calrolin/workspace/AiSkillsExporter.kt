package com.calrolin.workspace

import java.io.File

/**
 * Exports the bundled `ai-skills` resources.
 */
object AiSkillsExporter : BundledResourceExporter("ai-skills") {
    /** Names of the bundled skills. */
    val SKILLS: List<String> = listOf("synapse-import-workspace", "synapse-validate-workspace", "synapse-docs")

    // Shell scripts are made executable after copying.
    override fun afterCopy(file: File) {
        // ownerOnly = false grants execute to all users, not only the owner; a failed change is
        // ignored.
        if (file.extension == "sh") file.setExecutable(true, false)
    }
}
