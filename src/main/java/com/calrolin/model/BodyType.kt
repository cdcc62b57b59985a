/*
 * Fixes the five body authoring modes and their lowercase stored names; fromWireName compares
 * exactly, so "RAW" or "Raw" is rejected.
 */
package com.calrolin.model

/** How a request's body is authored; stored on disk by [wireName] (see [BodyTypeSerializer]). */
enum class BodyType(val wireName: String) {
    NONE("none"),
    RAW("raw"),
    TABLE("table"),
    MULTIPART("multipart"),
    GRAPHQL("graphql");

    companion object {
        /** The type written as [wireName]; an unknown name fails, like any malformed field. */
        fun fromWireName(wireName: String): BodyType =
            entries.firstOrNull { it.wireName == wireName }
                ?: throw IllegalArgumentException("Unknown body type: $wireName")
    }
}
