/*
 * Script returning a new random UUID string on each execution.
 */
package com.calrolin.engine

import java.util.UUID

class UuidScript : Script {
    override val name = "uuid()"
    /**
     * Params are ignored; randomUUID yields a version 4 UUID.
     */
    override fun execute(params: Map<String, String>): String = UUID.randomUUID().toString()
}
