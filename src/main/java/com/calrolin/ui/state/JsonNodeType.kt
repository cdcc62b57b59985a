package com.calrolin.ui.state

/** The value type carried by a JSON node. */
enum class JsonNodeType { String, Number, Boolean, Null, Object, Array }
