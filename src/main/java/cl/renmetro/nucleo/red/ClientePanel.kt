/*
 * Makes HttpURLConnection calls to the panel. get returns any status together with its body, and
 * bajar streams a download into a file and throws on a status outside 2xx.
 */
package cl.renmetro.nucleo.red

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** HTTP client to the panel; paths are joined to the base URL of the core's settings. */
class ClientePanel(private val base: () -> String) {

    /**
     * A route that starts with http is used as it is. Otherwise trailing slashes are cut from the
     * base, so a route starting with / joins it with exactly one slash.
     */
    private fun url(ruta: String) = URL(if (ruta.startsWith("http")) ruta else base().trimEnd('/') + ruta)

    fun get(ruta: String, cabeceras: Map<String, String> = emptyMap()): RespuestaHttp {
        val c = url(ruta).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000
            c.readTimeout = 20_000
            cabeceras.forEach { (k, v) -> c.setRequestProperty(k, v) }
            val codigo = c.responseCode
            // From status 400 up, the body is on errorStream. A missing stream gives an empty body
            // instead of failing.
            val flujo = if (codigo >= 400) c.errorStream else c.inputStream
            val cuerpo = flujo?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            // A 304 falls outside 200..299, so ok is false and only noModificado marks it.
            return RespuestaHttp(codigo in 200..299, codigo, cuerpo, codigo == 304, c.getHeaderField("ETag"))
        } finally {
            c.disconnect()
        }
    }

    /** Downloads [ruta] into [destino]. */
    fun bajar(ruta: String, destino: File) {
        val c = url(ruta).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000
            c.readTimeout = 60_000
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
            c.inputStream.use { ent -> destino.outputStream().use { ent.copyTo(it) } }
        } finally {
            c.disconnect()
        }
    }
}
