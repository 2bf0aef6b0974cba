// Stand-in for the GMS Tasks API OnSuccessListener.
package com.google.android.gms.tasks

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}
