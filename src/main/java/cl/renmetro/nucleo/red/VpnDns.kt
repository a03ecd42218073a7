package cl.renmetro.nucleo.red

import android.content.Context

/** Keeps the VPN lists that the panel sends (direct apps, tunnelled apps, domains). */
object VpnDns {
    private fun guardar(contexto: Context, clave: String, lista: List<String>) {
        contexto.getSharedPreferences("fn_vpn", Context.MODE_PRIVATE).edit().putString(clave, lista.joinToString(",")).apply()
    }

    fun fijarAppsGlobal(contexto: Context, lista: List<String>) = guardar(contexto, "appsDirecto", lista)
    fun fijarTunelGlobal(contexto: Context, lista: List<String>) = guardar(contexto, "appsTunel", lista)
    fun fijarDominiosGlobal(contexto: Context, lista: List<String>) = guardar(contexto, "dominios", lista)
}
