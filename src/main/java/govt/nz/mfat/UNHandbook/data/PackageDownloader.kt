package govt.nz.mfat.UNHandbook.data

import com.google.gson.Gson

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

import govt.nz.mfat.UNHandbook.UNHandbookApplication

import okhttp3.OkHttpClient

/**
 * Base for downloaders that save an HTTP response body as a file in the app's internal files
 * directory and then unpack it as a zip there. Subclasses implement downloadPackage and call the
 * protected helpers in order: extractResponseBodyZip copies the stream to a named file, then
 * decompressZipFile unpacks that file and deletes it. Both helpers share one 1024-byte buffer held
 * by the instance, so calls on one object must not overlap.
 */
abstract class PackageDownloader constructor(val mOkHttpClient: OkHttpClient) {
    protected val mGson by lazy { Gson() }
    protected val mContext by lazy { UNHandbookApplication.getContext() }
    protected val filesDir by lazy {
        // Ends with a separator, so the value names a directory path.
        UNHandbookApplication.getContext().filesDir.toString() + File.separator
    }
    private val BUFFER_SIZE = 1024
    private val mByteBuffer = ByteArray(BUFFER_SIZE)

    init {
        val file = File(filesDir)
        if (!file.exists()) {
            file.mkdirs()
        }
    }

    abstract fun downloadPackage(packageUrl: String, success: () -> Unit, failure: (Exception) -> Unit) //force implementation of it in children

    @Throws(IOException::class)
    protected fun extractResponseBodyZip(inputStream: InputStream, outputFileName: String) {
        val zin = BufferedInputStream(inputStream)
        val fos = FileOutputStream(File(filesDir, outputFileName))

        var count = 0
        // read returns -1 at end of stream; each pass writes only the bytes actually read, which
        // may be fewer than 1024.
        while (count != -1) {
            count = zin.read(mByteBuffer, 0, BUFFER_SIZE)
            if (count == -1) break
            fos.write(mByteBuffer, 0, count)
        }
        zin.close()
        fos.close()
    }

    @Throws(IOException::class)
    protected fun decompressZipFile(fileName: String) {
        var zin : ZipInputStream
        var fileItemInputStream : FileInputStream
        val zipFile = File(filesDir, fileName)
        fileItemInputStream = FileInputStream(zipFile)
        zin = ZipInputStream(fileItemInputStream)

        do {
            // nextEntry returns null after the last entry, which ends the loop.
            val ze = zin.nextEntry ?: break
            // Stops at the first entry whose name contains a double underscore, so every entry
            // after it is skipped as well.
            if (ze.name.contains("__"))
                break
            File(filesDir).mkdirs()
            // The .pdf branch and the other branch do the same work for files and directories.
            if (ze.name.contains(".pdf")) {
                if (!ze.isDirectory) {
                    // Only the last path segment is kept, so "docs/a/x.pdf" becomes filesDir/x.pdf
                    // and same-named entries from different folders land in the same file.
                    val file = File(filesDir, ze.name.split(File.separator).let { it[Math.max(0,it.size-1)] })
                    val fos = FileOutputStream(file)
                    val dest = BufferedOutputStream(fos, BUFFER_SIZE)

                    var count = 0
                    while (count != -1) {
                        // On a ZipInputStream, -1 marks the end of the current entry, not of the
                        // whole archive.
                        count = zin.read(mByteBuffer, 0, BUFFER_SIZE)
                        if (count == -1) break
                        dest.write(mByteBuffer, 0, count)
                    }
                    // Closing the buffered stream flushes it and closes the underlying file stream
                    // too.
                    dest.close()
                } else {
                    // Directory entries keep their full path, although files are written flat.
                    File(filesDir, ze.name).mkdirs()
                }
            } else {
                if (!ze.isDirectory) {
                    val file = File(filesDir, ze.name.split(File.separator).let { it[Math.max(0,it.size-1)] })
                    val fos = FileOutputStream(file)
                    val dest = BufferedOutputStream(fos, BUFFER_SIZE)

                    var count = 0
                    while (count != -1) {
                        count = zin.read(mByteBuffer, 0, BUFFER_SIZE)
                        if (count == -1) break
                        dest.write(mByteBuffer, 0, count)
                    }

                    dest.close()
                } else {
                    File(filesDir, ze.name).mkdirs()
                }
            }
        } while (true)

        zin.close()
        // The archive is deleted only after every entry has been read, leaving just the extracted
        // files.
        zipFile.delete()
    }
}
