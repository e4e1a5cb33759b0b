package com.midarel.riekdrop.core

import java.io.InputStream

/** An outgoing file ready to stream. [open] returns an InputStream over the file's content. */
class Outgoing(val meta: FileMeta, val open: () -> InputStream)
