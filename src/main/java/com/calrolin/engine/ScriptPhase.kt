package com.calrolin.engine

/** The phase in which a script runs. */
enum class ScriptPhase { Pre, Post }
