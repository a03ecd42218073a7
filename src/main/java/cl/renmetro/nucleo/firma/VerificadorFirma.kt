/*
 * Verifies an ECDSA signature over a map's canonical text. The key is read through clavePublica on
 * every call, so a changed setting applies to the next check.
 */
package cl.renmetro.nucleo.firma

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Checks the "firma" field of a map: SHA256withECDSA, base64, over JsonCanonico.texto of the map
 * without "firma", with the public key (X.509, base64) of the core's settings.
 */
class VerificadorFirma(private val clavePublica: () -> String) {

    sealed class Resultado {
        data object Valida : Resultado()
        data class Invalida(val motivo: String) : Resultado()
    }

    fun verificar(mapa: Map<String, Any?>): Resultado {
        // A missing firma, or one that is not a string, fails before the key is read.
        val firma = mapa["firma"] as? String ?: return Resultado.Invalida("sin firma")
        val clave = clavePublica().trim()
        if (clave.isEmpty()) return Resultado.Invalida("sin clave pública configurada")
        // A copy without firma is signed, which leaves the caller's map untouched.
        val sinFirma = LinkedHashMap(mapa).apply { remove("firma") }
        return try {
            val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(clave)))
            val s = Signature.getInstance("SHA256withECDSA")
            s.initVerify(pub)
            s.update(JsonCanonico.texto(sinFirma).toByteArray(Charsets.UTF_8))
            if (s.verify(Base64.getDecoder().decode(firma))) Resultado.Valida else Resultado.Invalida("firma no válida")
        } catch (e: Exception) {
            Resultado.Invalida("firma mal formada: ${e.message}")
        }
    }
}
