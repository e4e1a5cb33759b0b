package com.midarel.riekdrop.core

/** The receiver's answer to an incoming transfer. */
sealed interface Decision {
    /** Accept the files with these ids. */
    data class Accept(val ids: List<String>) : Decision

    /** Decline the whole transfer. */
    data object Decline : Decision
}
