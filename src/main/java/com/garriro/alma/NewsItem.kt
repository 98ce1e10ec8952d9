package com.garriro.alma

/** One news item; [imageUrl] and [audioUrl] are null when it has none. */
data class NewsItem(val title: String, val body: String, val imageUrl: String?, val audioUrl: String?)
