package com.calrolin.ui.state

/** The ways a request body can be edited. */
enum class BodyMode { Raw, Table, GraphQL, Multipart, Binary }
