/*
 * The policy model and its planning against the installed apps. The rules: a protected package is
 * left alone; a missing required app is installed; a lower versionCode is updated; an installed APK
 * whose sha differs from the assigned one is reinstalled where the app may touch it (ours or device
 * owner); a hidden required app is shown; the policy's launcher is fixed as home when it is not the
 * effective one (device owner only); an app the core installed that the policy no longer requires
 * is removed.
 */
package cl.renmetro.nucleo.politica

data class Requerida(val paquete: String, val url: String, val sha256: String, val versionCode: Long)

data class Politica(
    val version: Long,
    val requeridas: List<Requerida>,
    val kiosko: Boolean?,
    val launcher: String?,
    val actividadLauncher: String?,
)

/** An installed app, as far as the plan compares it. */
data class AppMin(val paquete: String, val versionCode: Long, val oculta: Boolean, val sha256: String? = null)

enum class TipoAccion { Instalar, Actualizar, Reinstalar, Eliminar, Mostrar, Fijar, Omitir }

data class AccionPlan(
    val tipo: TipoAccion,
    val paquete: String,
    val motivo: String,
    val requerida: Requerida? = null,
    val actividad: String? = null,
)

data class ResumenPolitica(
    val ok: Boolean,
    val simulacion: Boolean,
    val version: Long?,
    val mensaje: String,
    val acciones: List<Pair<AccionPlan, String>>,
)

data class AppRendida(val paquete: String, val fallos: Int, val mensaje: String)

object Plan {

    /** Policy from its map; throws on a malformed one. */
    fun parsear(mapa: Map<String, Any?>): Politica {
        val version = (mapa["version"] as? Number)?.toLong() ?: throw IllegalArgumentException("sin version")
        val lista = mapa["requeridas"] as? List<*> ?: emptyList<Any?>()
        val requeridas = lista.map { e ->
            val r = e as? Map<*, *> ?: throw IllegalArgumentException("requerida no es objeto")
            val paquete = r["paquete"] as? String ?: throw IllegalArgumentException("requerida sin paquete")
            Requerida(
                paquete,
                r["url"] as? String ?: throw IllegalArgumentException("$paquete sin url"),
                (r["sha256"] as? String).orEmpty().lowercase(),
                (r["versionCode"] as? Number)?.toLong() ?: 0L,
            )
        }
        val launcher = mapa["launcher"] as? Map<*, *>
        return Politica(version, requeridas, mapa["kiosko"] as? Boolean, launcher?.get("paquete") as? String, launcher?.get("actividad") as? String)
    }

    fun planificar(
        politica: Politica,
        instaladas: List<AppMin>,
        esProtegido: (String) -> Boolean,
        home: String?,
        dueno: Boolean,
        nuestra: (String) -> Boolean,
    ): List<AccionPlan> {
        val porPaquete = instaladas.associateBy { it.paquete }
        val plan = ArrayList<AccionPlan>()
        for (r in politica.requeridas) {
            val inst = porPaquete[r.paquete]
            plan += when {
                esProtegido(r.paquete) -> AccionPlan(TipoAccion.Omitir, r.paquete, "paquete protegido", r)
                inst == null -> AccionPlan(TipoAccion.Instalar, r.paquete, "no instalada", r)
                inst.versionCode < r.versionCode -> AccionPlan(TipoAccion.Actualizar, r.paquete, "v${inst.versionCode} < v${r.versionCode}", r)
                r.sha256.isNotEmpty() && inst.sha256 != null && !inst.sha256.equals(r.sha256, ignoreCase = true) ->
                    if (nuestra(r.paquete) || dueno) AccionPlan(TipoAccion.Reinstalar, r.paquete, "APK distinto del asignado", r)
                    else AccionPlan(TipoAccion.Omitir, r.paquete, "APK distinto, instalada por otro", r)
                inst.oculta -> AccionPlan(TipoAccion.Mostrar, r.paquete, "oculta", r)
                else -> continue
            }
        }
        val launcher = politica.launcher
        if (launcher != null && launcher != home) {
            plan += if (dueno) AccionPlan(TipoAccion.Fijar, launcher, "home actual: ${home ?: "ninguna"}", actividad = politica.actividadLauncher)
            else AccionPlan(TipoAccion.Omitir, launcher, "fijar launcher requiere dueño del equipo")
        }
        val requeridas = politica.requeridas.map { it.paquete }.toSet()
        for (a in instaladas) {
            if (a.paquete !in requeridas && a.paquete != launcher && !esProtegido(a.paquete) && nuestra(a.paquete)) {
                plan += AccionPlan(TipoAccion.Eliminar, a.paquete, "ya no está en la política")
            }
        }
        return plan
    }
}
