package com.midarel.riekdrop.core

import kotlinx.serialization.Serializable

/**
 * The minimal fields of an announce: the protocol version and id are required,
 * alias and type are optional.
 */
@Serializable
data class AnnounceHead(
    val riekdrop: Int,
    val id: String,
    val alias: String? = null,
    val type: String? = null,
)
