package cl.renmetro.nucleo.estado

/** Approval of the device by the panel; the blocking states stop the policy. */
enum class Aprobacion(val bloqueante: Boolean) {
    Desconocido(false), Pendiente(false), Aprobado(false), Rechazado(true), Bloqueado(true);

    companion object {
        /** Null for an unknown text. */
        fun desde(texto: String?): Aprobacion? = entries.firstOrNull { it.name.equals(texto?.trim(), ignoreCase = true) }
    }
}

data class Equipo(val equipoId: String?, val huellaSha256: String?, val aprobacion: Aprobacion, val actualizadoMs: Long)
