package ru.obsatec.app

import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation

private class PushTokenFailureListener(
    private val continuation: CancellableContinuation<PushRegisterEnvelope?>,
) : OnFailureListener {
    /**
     * A failed token fetch cancels the pending registration with this error as cause.
     */
    override fun onFailure(error: Exception) {
        continuation.cancel(error)
    }
}
