package com.midarel.riekdrop

import kotlin.test.fail

/** Polls [get] until it gives non-null, failing with [what] after [ms]. */
fun <T : Any> eventually(what: String, ms: Long = 15_000, get: () -> T?): T {
    val end = System.currentTimeMillis() + ms
    while (true) {
        get()?.let { return it }
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}
