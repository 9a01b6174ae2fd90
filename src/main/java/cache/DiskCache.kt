package cache

import java.io.File
import java.io.InputStream

/**
 * Files kept under one directory by key. With a maximum size set, the least recently written
 * files are deleted after each write until the directory fits.
 */
class DiskCache(directoryPath: String) {
    private val directory = File(directoryPath)
    private var maxSize = 0L

    fun setMaxSize(bytes: Long) {
        maxSize = bytes
        trim()
    }

    fun getFile(key: String): File = File(directory, key)

    fun getPath(key: String): String = getFile(key).absolutePath

    fun contains(key: String): Boolean = getFile(key).exists()

    /** Stores the stream under [key]; a failed write leaves no partial file. */
    fun write(key: String, input: InputStream): Boolean = store(key) { out -> input.use { it.copyTo(out) } }

    fun writeBytes(key: String, bytes: ByteArray): Boolean = store(key) { it.write(bytes) }

    fun clear() {
        directory.listFiles()?.forEach { it.delete() }
    }

    private fun store(key: String, writer: (java.io.OutputStream) -> Unit): Boolean = synchronized(this) {
        if (!directory.isDirectory && !directory.mkdirs()) return false
        val temp = File(directory, "$key.tmp")
        val stored = runCatching {
            temp.outputStream().use(writer)
            val target = getFile(key)
            target.delete()
            temp.renameTo(target)
        }.getOrDefault(false)
        if (!stored) temp.delete() else trim()
        stored
    }

    private fun trim() {
        if (maxSize <= 0) return
        val files = directory.listFiles()?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        for (file in files) {
            if (total <= maxSize) break
            total -= file.length()
            file.delete()
        }
    }
}
