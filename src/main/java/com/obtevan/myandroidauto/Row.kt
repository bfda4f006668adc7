package com.obtevan.myandroidauto

import org.json.JSONObject

/**
 * One line of a list: a title, a subtitle, artwork at [art] (drawn with [icon] until it loads, or
 * instead of it), the [data] the screen acts on, and an optional action behind the row's "more"
 * button.
 */
class Row(
    val title: String,
    val subtitle: String,
    val art: String?,
    val icon: Int,
    val data: JSONObject,
    val onMore: ((Row) -> Unit)? = null,
)
