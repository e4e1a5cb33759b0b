package com.midarel.riekdrop.data

import com.midarel.riekdrop.core.CancelledException
import com.midarel.riekdrop.core.Device
import com.midarel.riekdrop.core.Outgoing
import com.midarel.riekdrop.core.ProtocolException
import com.midarel.riekdrop.core.SendClient
import com.midarel.riekdrop.core.TransferControl
import com.midarel.riekdrop.core.TransferProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SendCoordinator(
    private val scope: CoroutineScope,
    private val client: () -> SendClient?,
    private val toast: (String, Boolean) -> Unit,
) {
    private val _states = MutableStateFlow<Map<String, SendState>>(emptyMap())
    val states: StateFlow<Map<String, SendState>> = _states

    /** In-flight transfers, so the UI can cancel one. */
    private val controls = mutableMapOf<String, TransferControl>()

    /** [onDelivered] gets the names of the files the receiver found damaged; the rest arrived. */
    fun send(files: List<Outgoing>, text: String?, device: Device, onDelivered: (damaged: List<String>) -> Unit) {
        // Nothing to send, so no state or control is created.
        if (files.isEmpty() && text.isNullOrBlank()) return
        // One transfer per device, and a repeat send while one is running is dropped.
        if (_states.value[device.id] is SendState.Sending) return

        _states.update {
            // Text-only sends start with zero totalBytes.
            it + (device.id to SendState.Sending(
                TransferProgress(device.info.alias, files.size, files.sumOf { f -> f.meta.size }),
            ))
        }
        val control = TransferControl()
        synchronized(controls) { controls[device.id] = control }
        scope.launch {
            try {
                // A null client throws here and ends up as Failed. The text rides in the same
                // offer as the files.
                val outcome = client()!!.send(files, text, device, control) { progress ->
                    _states.update { it + (device.id to SendState.Sending(progress)) }
                }
                onDelivered(outcome.damaged)
                // A damaged file ends the send as a failure, through the same path as any other.
                if (outcome.damaged.isNotEmpty()) throw ProtocolException("${outcome.damaged.joinToString(", ")} arrived damaged")
                _states.update { it + (device.id to SendState.Sent) }
            } catch (t: CancelledException) {
                _states.update { it + (device.id to SendState.Failed("Cancelled")) }
            } catch (t: Throwable) {
                _states.update { it + (device.id to SendState.Failed((t.message ?: t.toString()).take(80))) }
                toast(t.message ?: t.toString(), true)
            } finally {
                // Removed on every outcome, so cancel() on a finished device does nothing; a newer
                // send to the same device keeps its own control.
                synchronized(controls) { controls.remove(device.id, control) }
            }
        }
    }

    fun cancel(deviceId: String) {
        // The lookup runs under the lock and cancel() runs outside it.
        synchronized(controls) { controls[deviceId] }?.cancel()
    }
}
