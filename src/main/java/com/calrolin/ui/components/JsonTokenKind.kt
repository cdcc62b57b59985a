package com.calrolin.ui.components

/** The kind of a scanned JSON token, independent of colour. */
enum class JsonTokenKind {
    /**
     * Key is separate from StringValue although both are JSON strings.
     */
    Key,
    StringValue,
    Number,
    Bool,
    Null,
    Punct
}
