/*
 * Small helpers for the core: a short failure reason, running a block at background priority, and
 * SHA-256 of a file or a text as lowercase hex.
 */
package cl.renmetro.nucleo.base

import android.os.Process
import java.io.File
import java.security.MessageDigest

object Util {
    /** Short readable reason of a failure. */
    fun motivo(t: Throwable): String {
        val m = t.message?.takeIf { it.isNotBlank() }
        return (if (m != null) "${t.javaClass.simpleName}: $m" else t.javaClass.simpleName).take(200)
    }

    /** Runs [bloque] at background thread priority, then restores the thread's priority. */
    fun <T> conPrioridadBaja(bloque: () -> T): T {
        // The priority is read first so that the finally block can restore whatever the caller
        // had, even when bloque throws.
        val antes = Process.getThreadPriority(Process.myTid())
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        try {
            return bloque()
        } finally {
            Process.setThreadPriority(antes)
        }
    }

    fun sha256Archivo(archivo: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        archivo.inputStream().use { ent ->
            val buf = ByteArray(64 * 1024)
            // The file is read in 64 KiB chunks, so a large APK is hashed without being loaded
            // whole; read returns -1 at the end of the stream.
            while (true) {
                val n = ent.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return hex(md.digest())
    }

    fun sha256(texto: String): String = hex(MessageDigest.getInstance("SHA-256").digest(texto.toByteArray()))

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
