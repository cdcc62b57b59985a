package com.calrolin.ui.state

import com.calrolin.model.HttpMethod

/** One selectable dependency: a request identified by id, shown with its name, method and folder. */
data class DependencyOption(val id: String, val name: String, val method: HttpMethod, val folder: String)
