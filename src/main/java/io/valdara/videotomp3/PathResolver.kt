package io.valdara.videotomp3

import android.content.Context
import android.net.Uri

/**
 * Turns a Uri into a file path: a file Uri's own path, or a content Uri's `_data` column.
 */
object PathResolver {

    fun getPath(context: Context, uri: Uri): String? {

        if ("file" == uri.scheme) { return uri.path }
        context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) { return cursor.getString(cursor.getColumnIndexOrThrow("_data")) }
        }
        return null
    }
}
