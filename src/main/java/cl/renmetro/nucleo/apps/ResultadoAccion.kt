package cl.renmetro.nucleo.apps

import org.json.JSONObject

data class ResultadoAccion(val ok: Boolean, val mensaje: String, val datos: JSONObject = JSONObject())

/** The install that is running, for the launcher tiles. */
data class ProgresoInstalacion(val paquete: String, val etapa: String, val fraccion: Float)
