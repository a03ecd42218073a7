/*
 * Result of ClientePanel.get: status, body, the 304 flag and the ETag header.
 */
package cl.renmetro.nucleo.red

data class RespuestaHttp(val ok: Boolean, val codigo: Int, val cuerpo: String, val noModificado: Boolean, val etag: String?)
