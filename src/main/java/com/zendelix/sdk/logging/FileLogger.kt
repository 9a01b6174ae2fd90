/*
 * Log calls that pass shouldLog go through a channel to one long-running IO coroutine, which
 * appends timestamped lines to a .txt file in the "logs" folder under the app's external files
 * directory. Each public call launches its own short coroutine on the shared context and suspends
 * there until the writer takes its entry. Because those coroutines run independently on
 * Dispatchers.IO, entries from separate calls can reach the file in any order. Construction
 * prefixes non-confidential file names with "public_", starts a one-off sweep of old monthly files
 * and then starts the writer. Companion helpers only look up the folder and a file, never creating
 * them.
 */
package com.zendelix.sdk.logging

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Simple Logger Implementation that logs to a File.
 */
public class FileLogger @JvmOverloads constructor(
    context: Context,
    public var logFileName: String = "${DEFAULT_FILE_NAME}_${Calendar.getInstance().get(Calendar.MONTH) + 1}_${Calendar.getInstance().get(Calendar.YEAR)}",
    override val isConfidentialLogger: Boolean = true,
) : Logger() {

    /**
     * Only the application context is kept, and createFile resolves the external files directory
     * through it.
     */
    private val context = context.applicationContext
    public data class FileLog(
        val message: String,
        val tag: String,
        val priority: Int,
        val logType: String,
        val fileName: String,
    )

    /**
     * With no capacity given, this is a rendezvous channel, so each send suspends until the writer
     * loop receives it.
     */
    private val channel = Channel<FileLog>()
    /**
     * The writer loop and every per-call coroutine use this context, and the handler drops their
     * uncaught exceptions.
     */
    private val coroutineContext: CoroutineContext = Dispatchers.IO + CoroutineName("fileLogger") + CoroutineExceptionHandler { _, _ ->
        // Exceptions thrown while logging are swallowed
    }
    private var job: Job? = null

    init {
        // The default name has the form fileLogger_<month>_<year>, with the month counted from 1.
        // A non-confidential logger writes to public_fileLogger_<month>_<year> instead.
        logFileName = if (isConfidentialLogger) {
            logFileName
        } else {
            "public_$logFileName"
        }
        // Removes log files that are between 3 and 12 months old
        CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, _ -> }).launch {
            val logFolder = File(context.getExternalFilesDir(null), "logs")
            if (!logFolder.exists()) {
                cancel("Log-Dir does not exist")
            }
            // Calendar.add rolls the year back past January. The list covers the months 3 to 12
            // back, so files one or two months old and files older than a year are kept.
            val oldFiles = (3..12).map { i ->
                val c = Calendar.getInstance().also {
                    it.add(Calendar.MONTH, -i)
                }
                "${DEFAULT_FILE_NAME}_${c.get(Calendar.MONTH) + 1}_${c.get(Calendar.YEAR)}"
            }.toList()
            // Only names ending in ".txt" and starting with "fileLogger_" are candidates. Files
            // with the "public_" prefix never match, so the sweep leaves them alone.
            logFolder.listFiles { _, name ->
                val extension = name.split(".").lastOrNull()
                extension == FILE_EXTENSION && name.startsWith("${DEFAULT_FILE_NAME}_")
            }?.forEach {
                // Matching is exact against the generated names, so any other suffix is ignored.
                if (it.nameWithoutExtension in oldFiles) {
                    // A file that can not be deleted is left in place
                    it.delete()
                }
            }
        }
        job = CoroutineScope(coroutineContext).launch {
            while (true) {
                // Entries are taken one at a time, so writes from this logger never overlap.
                val log = channel.receive()
                // When the logs folder can neither be found nor created, the entry is dropped and
                // the loop waits for the next one.
                val file = createFile(log.fileName) ?: continue
                // The check has to run before FileOutputStream is opened, because opening it
                // creates the file.
                val isNewFile = !file.exists()
                try {
                    FileOutputStream(file, true).channel.use {
                        // The exclusive lock is released when use closes the channel.
                        it.lock()
                        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(Date(System.currentTimeMillis()))
                        val line = "$time ${log.logType}/${log.tag} ${log.message}"
                        if (isNewFile) {
                            val header = "Start writing to Logfile ${file.name} at $time"
                            it.write(ByteBuffer.wrap(header.toByteArray(StandardCharsets.UTF_8)))
                        }
                        // Every entry starts with a newline. The header therefore sits on its own
                        // first line, and the file ends without a trailing newline.
                        it.write(ByteBuffer.wrap("\n".toByteArray(StandardCharsets.UTF_8)))
                        it.write(ByteBuffer.wrap(line.toByteArray(StandardCharsets.UTF_8)))
                    }
                } catch (e: Exception) {
                    // A failed write only drops this entry
                }
            }
        }
    }

    /**
     * The returned path may not exist yet. The file itself is created by the writer's
     * FileOutputStream.
     */
    private fun createFile(fileName: String = logFileName): File? {
        val logFolder = File(context.getExternalFilesDir(null), "logs")
        return if (logFolder.exists() || logFolder.mkdirs()) {
            File(logFolder, "$fileName.$FILE_EXTENSION")
        } else {
            null
        }
    }

    /**
     * Entries rejected by shouldLog are never queued.
     */
    private suspend fun write(fileName: String, logType: String, tag: String, priority: Int, message: String, confidential: Boolean) {
        if (shouldLog(priority, confidential)) {
            channel.send(FileLog(message, tag, priority, logType, fileName))
        }
    }

    /**
     * The overrides read logFileName at call time, so reassigning it redirects later entries.
     */
    override fun d(tag: String, message: String, confidential: Boolean) {
        d(tag, message, logFileName, confidential)
    }

    override fun e(tag: String, message: String, throwable: Throwable, confidential: Boolean) {
        e(tag, message, throwable, logFileName, confidential)
    }

    override fun e(tag: String, message: String, confidential: Boolean) {
        e(tag, message, null, logFileName, confidential)
    }

    override fun i(tag: String, message: String, confidential: Boolean) {
        i(tag, message, logFileName, confidential)
    }

    override fun w(tag: String, message: String, confidential: Boolean) {
        w(tag, message, logFileName, confidential)
    }

    /**
     * Writes a Debug log with a customized file name.
     */
    public fun d(tag: String, message: String, fileName: String, confidential: Boolean) {
        // Levels passed to shouldLog are I=0, D=1, W=2 and E=3.
        CoroutineScope(coroutineContext).launch {
            write(fileName, "D", tag, 1, message, confidential)
        }
    }

    /**
     * Writes an Info log with a customized file name.
     */
    public fun i(tag: String, message: String, fileName: String, confidential: Boolean) {
        CoroutineScope(coroutineContext).launch {
            write(fileName, "I", tag, 0, message, confidential)
        }
    }

    /**
     * Writes a Warn log with a customized file name.
     */
    public fun w(tag: String, message: String, fileName: String, confidential: Boolean) {
        CoroutineScope(coroutineContext).launch {
            write(fileName, "W", tag, 2, message, confidential)
        }
    }

    /**
     * Writes an Error log with a customized file name.
     */
    public fun e(tag: String, message: String, fileName: String, confidential: Boolean) {
        e(tag, message, null, fileName, confidential)
    }

    /**
     * Writes an Error log with a customized file name, appending the message and stack trace of [throwable] if given.
     */
    public fun e(tag: String, message: String, throwable: Throwable? = null, fileName: String, confidential: Boolean) {
        // With a throwable, the message is followed by the throwable's message and its stack
        // trace, each on a new line.
        val msg = if (throwable != null) {
            "$message\n${throwable.message}\n${Log.getStackTraceString(throwable)}"
        } else {
            message
        }
        CoroutineScope(coroutineContext).launch {
            write(fileName, "E", tag, 3, msg, confidential)
        }
    }

    public companion object {
        /**
         * This prefix is used by both the constructor's default name and the sweep's filter.
         */
        private const val DEFAULT_FILE_NAME = "fileLogger"
        private const val FILE_EXTENSION = "txt"

        /**
         * Get the logging directory, or null if it does not exist:
         *
         * ```kotlin
         * val logFolder = getLogFolder(context.applicationContext)
         * ```
         */
        @JvmStatic
        public fun getLogFolder(context: Context): File? {
            val logFolder = File(context.getExternalFilesDir(null), "logs")
            // The folder is only looked up here, never created.
            return if (!logFolder.exists()) {
                null
            } else {
                logFolder
            }
        }

        /**
         * Get the logging file in its folder, or null if it does not exist:
         *
         * ```kotlin
         * val logFile = getLogFile(context.applicationContext)
         * ```
         */
        @JvmStatic
        @JvmOverloads
        public fun getLogFile(context: Context, fileName: String = DEFAULT_FILE_NAME): File? {
            // This builds <fileName>.txt in the folder. A missing folder and a missing file both
            // give null.
            val logFile = getLogFolder(context)?.let { File(it, "$fileName.$FILE_EXTENSION") }
            return if (logFile == null || !logFile.exists()) {
                null
            } else {
                logFile
            }
        }
    }
}
