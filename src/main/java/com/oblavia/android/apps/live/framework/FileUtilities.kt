package com.oblavia.android.apps.live.framework

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

internal object FileUtilities {
    /*-*********************************-*/
    /*-             Files             -*/
    /*-*********************************-*/


    /**
     * Looks up file details, which includes:
     *
     *  * File name
     *  * File type (MIME type)
     *  * File (body) size
     *
     *
     * @param context Context used to resolve the URI
     * @param uri Content URI to look up
     * @return File details; fields that could not be read are left empty
     */
    fun getFileProps(context: Context, uri: Uri): FileProps {
        val contentResolver = context.contentResolver

        val mimeType: String
        try {
            // Content URIs ask the resolver. Any other URI guesses from its extension. Both give
            // "" when the type is unknown.
            mimeType = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                contentResolver.getType(uri) ?: ""
            } else {
                // Lower-cased with Locale.ROOT so "PDF" and "pdf" map the same on every device
                // locale.
                MimeTypeMap.getFileExtensionFromUrl(uri.toString()).let { extension ->
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.ROOT)) ?: ""
                }
            }
        } catch (e: Exception) {
            // If the MIME lookup throws, nothing else is tried and every field stays empty.
            return FileProps()
        }

        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            val queriedCursor = try {
                contentResolver.query(uri, null, null, null, null)
            } catch (e: Exception) {
                return FileProps(mimeType = mimeType)
            }

            // A null cursor falls through to the empty-name result below.
            queriedCursor?.use { cursor ->
                    val fileName: String
                    try {
                        // An empty cursor has no row to read.
                        if (!cursor.moveToFirst()) {
                            return FileProps(mimeType = mimeType)
                        }

                        // getColumnIndex gives -1 for a missing column; the read then throws and
                        // is caught.
                        fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    } catch (e: Exception) {
                        return FileProps(mimeType = mimeType)
                    }

                    val fileSize: Long
                    try {
                        fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
                    } catch (e: Exception) {
                        // A missing size keeps the name already read and leaves size at 0.
                        return FileProps(displayName = fileName, mimeType = mimeType)
                    }

                    return FileProps(fileName, mimeType, fileSize)
                }

            return FileProps("", mimeType, 0L)
        }

        // Any scheme other than content is read as a local path taken from the URI.
        val file = File(uri.path ?: uri.toString())

        val fileName: String
        try {
            fileName = file.name
        } catch (e: Exception) {
            return FileProps(mimeType = mimeType)
        }

        var fileSize: Long
        try {
            fileSize = file.length()
        } catch (e: Exception) {
            // A file that cannot be measured reports size 0.
            fileSize = 0
        }

        return FileProps(fileName, mimeType, fileSize)
    }

    /**
     * Copies the content of a URI to a new file in the cache directory.
     *
     * @param context Context used to open the URI
     * @param uri Content URI to look up and copy to temp
     * @param extension Suffix appended to the temp file name
     * @return Newly created file in temp path, or `null` if failed
     */
    suspend fun copyUriToTempFile(context: Context, uri: Uri, extension: String): File? {
        return withContext(Dispatchers.IO) {
            // Name is the current time in milliseconds plus the suffix, e.g. "123456789" + ".jpg".
            val tempFileName = System.currentTimeMillis().toString() + extension
            val tempFile = File(AppConfig.getCacheDir(), tempFileName)
            // Deleting first means a file left under the same name starts empty.
            tempFile.delete()
            tempFile.createNewFile()

            val outputStream = BufferedOutputStream(FileOutputStream(tempFile))

            try {
            context.contentResolver?.let { contentResolver ->
                contentResolver.openInputStream(uri)?.let { sourceStream ->
                    val inputStream = BufferedInputStream(sourceStream)

                    try {
                        val buffer = ByteArray(8 * 1024)
                        var bytesRead: Int

                        // read returns -1 at end of stream; the loop stops on any count that is
                        // not positive.
                        while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                            outputStream.write(buffer, 0, bytesRead)
                        }
                    } catch (e: IOException) {
                        return@withContext null
                    } finally {
                        // Closing the buffered output flushes its last bytes; both streams close
                        // on success and on failure.
                        outputStream.close()
                        inputStream.close()
                    }

                    return@withContext tempFile
                }
            }
            } catch (e: Exception) {
                outputStream.close()
                throw e
            }

            // Reached when there is no resolver or the input stream cannot be opened.
            outputStream.close()
            null
        }
    }

    /**
     * Describes a file, including its display name, MIME type and file size.
     */
    data class FileProps(
        val displayName: String = "",
        val mimeType: String = "",
        val size: Long = 0
    )
}
