/*
 * Downloads an image synchronously and decodes it, returning null if either step fails.
 */
package ru.obsatec.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

internal fun loadRemoteBitmap(imageUrl: String): Bitmap? = runCatching {
    URL(imageUrl).openStream().use(BitmapFactory::decodeStream)
}.getOrNull()
