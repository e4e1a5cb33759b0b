package com.midarel.riekdrop.data

import com.midarel.riekdrop.core.Decision
import com.midarel.riekdrop.core.DeviceInfo
import com.midarel.riekdrop.core.IncomingRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Decides what to do with an incoming transfer request, asking the user
 * when the sender isn't trusted. One request is held at a time.
 */
class RequestGate(
    private val acceptEveryone: () -> Boolean,
    private val isTrusted: (String) -> Boolean,
    private val trust: (DeviceInfo, String) -> Unit,
    private val onAsk: (IncomingRequest) -> Unit,
    private val onSettled: () -> Unit = {},
) {
    private val _pending = MutableStateFlow<IncomingRequest?>(null)
    val pending: StateFlow<IncomingRequest?> = _pending

    // Completed by answer(); null when no request is waiting.
    private var answer: CompletableDeferred<Decision>? = null

    /** Suspends until the user answers, unless the sender is accepted outright. */
    suspend fun decide(request: IncomingRequest): Decision {
        // A changed identity means trust is broken — never auto-accept it.
        if (!request.identityChanged && (acceptEveryone() || isTrusted(request.fingerprint))) {
            return Decision.Accept(request.files.map { it.id })
        }
        val deferred = CompletableDeferred<Decision>()
        answer = deferred
        _pending.value = request
        onAsk(request)
        // Cleanup also runs if the waiting coroutine is cancelled, so no stale request stays
        // pending.
        return try {
            deferred.await()
        } finally {
            onSettled()
            _pending.value = null
            answer = null
        }
    }

    fun answer(accept: Boolean, alwaysAccept: Boolean) {
        // Read before completing, because completion lets decide() clear the pending request.
        val request = _pending.value
        // Trust is only recorded when the user accepts with alwaysAccept set.
        if (accept && alwaysAccept && request != null) {
            trust(request.sender, request.fingerprint)
        }
        // Does nothing when no request is waiting or it was already answered.
        answer?.complete(
            if (accept && request != null) Decision.Accept(request.files.map { it.id })
            else Decision.Decline,
        )
    }
}
