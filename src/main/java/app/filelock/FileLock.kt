package app.filelock

import android.annotation.SuppressLint
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.HashMap
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * Use this class to synchronize access to a shared resource.
 *
 * @param name The name of the lock. This will be used as the name of the lockfile.
 * @param lockDir The directory where the lockfile will be created.
 * @param processLock Whether the locks created by this class should only be valid for this app process (`false`) or
 * also valid for other processes and applications on the device.
 */
class FileLock(
    name: String,
    lockDir: File,
    private val processLock: Boolean
) {

    /**
     * The lock file name is the given name with ".lck" appended, e.g. "db" becomes "db.lck" inside
     * lockDir.
     */
    private val lockFile: File = File(lockDir, "$name.lck")

    @SuppressLint("SyntheticAccessor")
    private val lock: Lock = getLock(lockFile.absolutePath)

    private var channel: FileChannel? = null

    /**
     * Creates a lock on the shared resource. This method does not return until the lock has been acquired.
     */
    fun acquire(forProcess: Boolean = processLock) {
        // The in-process lock is taken first, so only one thread at a time reaches the file
        // channel of this path.
        lock.lock()
        if (forProcess) {
            // block process lock
            try {
                val lockDir: File? = lockFile.parentFile
                lockDir?.mkdirs()
                // Opening the stream creates the lock file if it is absent, which is why the
                // parent directories are made first.
                val lockChannel = FileOutputStream(lockFile).channel
                try {
                    lockChannel.lock()
                } catch (e: IOException) {
                    lockChannel.close()
                    throw e
                }
                channel = lockChannel
            } catch (e: IOException) {
                // On an I/O failure the in-process lock stays held and acquire still returns, so
                // the caller must still call release.
                channel = null
            }
        }
    }

    /**
     * Removes the lock on the shared resource. Every call to `acquire` must be matched by a call to this method.
     */
    fun release() {
        try {
            // The in-process lock is released even if closing the channel fails.
            channel?.close()
        } catch (e: IOException) {
            // ignored
        }
        lock.unlock()
    }

    companion object {
        private val locks: MutableMap<String, Lock> = HashMap()

        // One in-process lock per lock file path
        private fun getLock(key: String): Lock = synchronized(locks) {
            locks.getOrPut(key) { ReentrantLock() }
        }
    }

}
