package com.drasalix.models

import java.io.Serializable

/** data: the file path or URI. */
class Video(val title: String?, val data: String?) : Serializable
