// Stand-in for the GMS Tasks API Task: a finished result or failure handed to the listeners added to it.
package com.google.android.gms.tasks

class Task<TResult> private constructor(private val result: TResult?, private val exception: Exception?) {
    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) listener.onSuccess(result as TResult)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        if (exception != null) listener.onFailure(exception)
        return this
    }

    companion object {
        fun <TResult> of(block: () -> TResult): Task<TResult> =
            try {
                Task(block(), null)
            } catch (e: Exception) {
                Task(null, e)
            }
    }
}
