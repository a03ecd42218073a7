/*
 * Stand-in for the management panel, which cannot be had here: a small HTTP server on 127.0.0.1
 * serving what a data folder holds. equipos.json maps each device fingerprint (huella) to its id
 * and approval; config.json is the behaviour block; politicas/<equipoId>.json is each device's
 * policy, signed at serving time with a key pair made at start (clavePublica goes to the app's
 * setting); launcher.json offers a build of the launcher; apks/ holds the files those name. A
 * missing sha256 is computed from the named file.
 */
package cl.renmetro.stubs

import cl.renmetro.nucleo.firma.Json
import cl.renmetro.nucleo.firma.JsonCanonico
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64

class PanelStub(private val datos: File, puerto: Int = 0) {

    private val par = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    val clavePublica: String = Base64.getEncoder().encodeToString(par.public.encoded)
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)
    val url: String get() = "http://127.0.0.1:${servidor.address.port}"

    init {
        servidor.createContext("/") { ex -> runCatching { responder(ex) }.onFailure { enviar(ex, 500, it.toString()) } }
        servidor.start()
    }

    fun parar() = servidor.stop(0)

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun leer(nombre: String): Map<String, Any?>? = File(datos, nombre).takeIf { it.isFile }?.let { Json.objeto(it.readText()) }

    private fun enviar(ex: HttpExchange, codigo: Int, cuerpo: String?, cabeceras: Map<String, String> = emptyMap()) {
        cabeceras.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val b = cuerpo?.toByteArray() ?: ByteArray(0)
        ex.sendResponseHeaders(codigo, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.use { it.write(b) } else ex.close()
    }

    /** Fills the sha256 of each entry that names a file of apks/ and has none. */
    private fun conSha(m: Map<String, Any?>): Map<String, Any?> {
        val url = m["url"] as? String ?: return m
        if (!(m["sha256"] as? String).isNullOrEmpty()) return m
        val f = File(datos, url.trimStart('/'))
        return if (f.isFile) m + ("sha256" to sha256(f.readBytes())) else m
    }

    private fun equipos() = leer("equipos.json").orEmpty()

    private fun responder(ex: HttpExchange) {
        val ruta = ex.requestURI.path
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            ruta == "/v1/diag/equipo" -> {
                val e = equipos()[q["huella"]] as? Map<*, *>
                enviar(ex, 200, JsonCanonico.texto(e ?: mapOf("estadoEquipo" to "Rechazado")))
            }
            ruta == "/v1/diag/config/sha" || ruta == "/v1/diag/config" -> {
                val c = leer("config.json") ?: return enviar(ex, 404, null)
                val sha = sha256(JsonCanonico.texto(c).toByteArray())
                enviar(ex, 200, JsonCanonico.texto(if (ruta.endsWith("sha")) mapOf("sha256" to sha) else mapOf("config" to c, "sha256" to sha)))
            }
            ruta == "/v1/diag/politica" -> {
                val id = q["equipoId"]
                val e = equipos().values.filterIsInstance<Map<*, *>>().firstOrNull { it["equipoId"] == id }
                val estado = e?.get("estadoEquipo") as? String ?: "Rechazado"
                if (estado == "Rechazado" || estado == "Bloqueado") return enviar(ex, 403, JsonCanonico.texto(mapOf("estadoEquipo" to estado)))
                val p = leer("politicas/$id.json") ?: return enviar(ex, 404, null)
                val cuerpo = p + ("requeridas" to (p["requeridas"] as? List<*>).orEmpty().map { conSha(it as Map<String, Any?>) })
                val etag = "\"" + sha256(JsonCanonico.texto(cuerpo).toByteArray()).take(16) + "\""
                if (ex.requestHeaders.getFirst("If-None-Match") == etag) return enviar(ex, 304, null, mapOf("ETag" to etag))
                val s = Signature.getInstance("SHA256withECDSA").apply { initSign(par.private); update(JsonCanonico.texto(cuerpo).toByteArray()) }
                val firmado = cuerpo + ("firma" to Base64.getEncoder().encodeToString(s.sign()))
                enviar(ex, 200, JsonCanonico.texto(firmado), mapOf("ETag" to etag))
            }
            ruta == "/v1/diag/launcher" -> {
                val l = leer("launcher.json") ?: return enviar(ex, 404, null)
                enviar(ex, 200, JsonCanonico.texto(conSha(l)))
            }
            ruta.startsWith("/apks/") -> {
                val f = File(datos, ruta.trimStart('/')).takeIf { it.isFile && !ruta.contains("..") } ?: return enviar(ex, 404, null)
                ex.sendResponseHeaders(200, f.length())
                ex.responseBody.use { o -> f.inputStream().use { it.copyTo(o) } }
            }
            else -> enviar(ex, 404, null)
        }
    }
}
