// Stand-in for the GMS Tasks API OnFailureListener.
package com.google.android.gms.tasks

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
