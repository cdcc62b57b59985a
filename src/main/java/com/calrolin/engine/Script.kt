/*
 * Contract for a named script that turns string parameters into one string result.
 */
package com.calrolin.engine

interface Script {
    fun execute(params: Map<String, String>): String
    val name: String
}
