/*
 * Combines four jobs in one class, chosen by which constructor argument is stored in target:
 * forwarding profile-install results to a receiver, building a view model from a list of
 * initializers, producing a bracketed tag string, and managing recordings stored under the app's
 * files directory. The recording methods share one file-name pattern and a per-name lookup order:
 * app-private file first, then MediaStore on API 29 and later, then the legacy public folder.
 * extractArchive ties these together, streaming each zip entry through copyLimited into a
 * temporary file that is renamed into place.
 */
package app.media

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.net.Uri
import android.util.Log

import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.SavedStateHandlesVMInitializer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.core.content.FileProvider
import androidx.profileinstaller.ProfileInstallReceiver

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.util.zip.ZipInputStream

import profile.InstallResultCallback
import viewmodel.InitializerEntry

/**
 * Shared implementation whose role depends on [kind]; [target] holds a [Context],
 * a [ProfileInstallReceiver], the view model initializers or a tag string.
 */
class RecordingImporter(@JvmField val kind: Int, @JvmField val target: Any?) : ViewModelProvider.Factory, InstallResultCallback {

    /**
     * Stores the initializer array with kind 1, which create later casts back from target.
     */
    constructor(initializers: Array<InitializerEntry>) : this(1, initializers)

    /**
     * Valid only when target was given as a Context; any other target makes this cast throw
     * ClassCastException.
     */
    private val context: Context
        get() = target as Context

    private val recordingsDirectory: File
        get() = File(context.filesDir, "class-media")

    /**
     * Maps the result code to its name for logging, then passes the code itself to the receiver,
     * even when it maps to an empty string.
     */
    override fun onResult(code: Int, data: Serializable?) {
        val message = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Only the failure results carry an exception
        if (code == 6 || code == 7 || code == 8) {
            // For these three codes data must be a Throwable or null, or the cast fails before
            // setResultCode runs.
            Log.e("ProfileInstaller", message, data as Throwable?)
        }
        (target as ProfileInstallReceiver).setResultCode(code)
    }

    /**
     * Scans every initializer and keeps the result of the last one whose modelClass matches, so a
     * duplicate entry only changes which call's result is returned.
     */
    fun create(extras: CreationExtras): SavedStateHandlesVM {
        @Suppress("UNCHECKED_CAST")
        val initializers = target as Array<InitializerEntry>
        var viewModel: SavedStateHandlesVM? = null
        for (initializer in initializers) {
            if (initializer.modelClass == SavedStateHandlesVM::class.java) {
                viewModel = SavedStateHandlesVMInitializer.INSTANCE.invoke(extras)
            }
        }
        if (viewModel == null) {
            throw IllegalArgumentException("No initializer set for given class ".plus(SavedStateHandlesVM::class.java.name))
        }
        return viewModel
    }

    /**
     * The name must be a bare file name (no path separators), so the returned file always lies
     * directly inside recordingsDirectory; null or a non-matching name throws
     * IllegalArgumentException.
     */
    fun getRecordingFile(name: String?): File {
        require(name != null && name.matches(
                Regex("class_[a-zA-Z0-9_]{1,120}\\.(mp3|m4a|aac|wav|mp4|webm|3gp|ogg)"))) { "Invalid recording name" }
        return File(recordingsDirectory, name)
    }

    fun findRecordingUri(name: String): Uri? {
        // Below API 29 RELATIVE_PATH and the Downloads collection are unavailable, so callers fall
        // back to getLegacyRecordingFile.
        if (Build.VERSION.SDK_INT < 29) return null
        val isVideo = name.endsWith(".mp4") || name.endsWith(".webm") || name.endsWith(".3gp")
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val root = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_DOWNLOADS
        // Only the first matching row is used; its _ID is appended to the collection URI.
        context.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ? AND ${MediaStore.MediaColumns.RELATIVE_PATH} = ?",
            arrayOf(name, "$root/metrokook/"), null
        )?.use { cursor ->
            if (cursor.moveToFirst()) return ContentUris.withAppendedId(collection, cursor.getLong(0))
        }
        return null
    }

    /**
     * Where the recording lies, in the shared lookup order: the app-private file (as a
     * FileProvider URI), then MediaStore on API 29 and later, then the legacy public folder; null
     * when none holds it. A name that doesn't match the pattern throws IllegalArgumentException.
     */
    fun locateRecording(name: String): Uri? {
        val file = getRecordingFile(name)
        return when {
            file.isFile -> FileProvider.getUriForFile(context, context.packageName + ".provider", file)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> findRecordingUri(name)
            else -> getLegacyRecordingFile(name).takeIf { legacy -> legacy.isFile }?.let { legacy -> Uri.fromFile(legacy) }
        }
    }

    /**
     * Restores the recordings of a zip archive; returns the number of restored files
     * and the number of entries that were already present.
     */
    @Throws(IOException::class)
    fun extractArchive(uri: Uri): IntArray {
        // Throws before reading the archive if the directory neither exists nor can be made.
        recordingsDirectory.let { if (!it.isDirectory && !it.mkdirs()) throw IOException("Could not create media directory") }
        var totalBytes = 0L
        var count = 0
        var reusedCount = 0
        val restored = mutableListOf<File>()
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                ZipInputStream(input).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        count++
                        val name = entry.name
                        // Any single bad entry, or a 2001st entry, aborts the whole import.
                        if (count > 2000 || entry.isDirectory || name == null || !name.matches(Regex("class_[a-zA-Z0-9_]{1,120}\\.(mp3|m4a|aac|wav|mp4|webm|3gp|ogg)"))) {
                            throw IOException("Invalid archive entry")
                        }
                        val destination = getRecordingFile(name)
                        val existing: InputStream? = locateRecording(name)?.let { existingUri -> context.contentResolver.openInputStream(existingUri) }
                        // A name already present anywhere in the lookup order is not overwritten.
                        if (existing != null) {
                            // Already present: skip the entry but still count it against the size limit
                            val bytes = existing.use {
                                // The skipped entry is still read through so the zip advances, and
                                // its bytes count toward the shared limit of 1,073,741,824 bytes
                                // (1 GiB) per call; for example, after 1,000,000,000 bytes the
                                // next entry may be at most 73,741,824 bytes.
                                copyLimited(zip, null, 1_073_741_824L - totalBytes)
                            }
                            totalBytes += bytes
                            reusedCount++
                            continue
                        }
                        // The temporary file is created in the destination directory, so renameTo
                        // only moves it within that directory.
                        val temporary = File.createTempFile("recording-", ".tmp", recordingsDirectory)
                        try {
                            val bytes = temporary.outputStream().use { output ->
                                copyLimited(zip, output, 1_073_741_824L - totalBytes)
                            }
                            totalBytes += bytes
                            if (!temporary.renameTo(destination)) throw IOException("Could not restore recording")
                            restored += destination
                        } finally {
                            // After a successful rename the temporary name no longer exists; it
                            // remains only when copying or renaming failed.
                            temporary.takeIf(File::exists)?.delete()
                        }
                    }
                    // An empty archive is an error even though nothing was written.
                    if (count == 0) throw IOException("No recordings in archive")
                    intArrayOf(restored.size, reusedCount)
                }
            } ?: throw IOException("Could not open archive")
        } catch (error: IOException) {
            // Rolls back only files this call restored; pre-existing recordings are left alone.
            restored.forEach(File::delete)
            throw error
        } catch (error: RuntimeException) {
            restored.forEach(File::delete)
            throw error
        }
    }

    override fun toString(): String = when (kind) {
        // Kind 0 holds a tag string; null prints as "<null>".
        0 -> "<" + (target as String?) + ">"
        else -> super.toString()
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun copyLimited(input: InputStream, output: OutputStream?, remaining: Long): Long {
            val buffer = ByteArray(32768)
            var totalBytes = 0L
            while (true) {
                val bytes = input.read(buffer)
                if (bytes == -1) return totalBytes
                totalBytes += bytes
                if (totalBytes > remaining) {
                    throw IOException("Recording archive exceeds size limit")
                }
                output?.write(buffer, 0, bytes)
            }
        }

        @JvmStatic
        fun getLegacyRecordingFile(name: String): File {
            // Video extensions go under Movies, everything else under Downloads, matching the
            // collections chosen in findRecordingUri.
            val root = if (name.endsWith(".mp4") || name.endsWith(".webm") || name.endsWith(".3gp")) Environment.DIRECTORY_MOVIES
            else @Suppress("DEPRECATION") Environment.DIRECTORY_DOWNLOADS
            return File(Environment.getExternalStoragePublicDirectory(root), "metrokook/$name")
        }
    }
}
