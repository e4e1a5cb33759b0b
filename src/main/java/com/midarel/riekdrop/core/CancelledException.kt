/*
 * Thrown to signal cancellation, a ProtocolException with message "Cancelled".
 */
package com.midarel.riekdrop.core

class CancelledException : ProtocolException("Cancelled")
