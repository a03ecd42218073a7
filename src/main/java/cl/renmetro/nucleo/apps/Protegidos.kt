package cl.renmetro.nucleo.apps

/** Packages the policy never touches: this app, the platform's own and the configured extras. */
object Protegidos {
    private val base = setOf("android", "com.android.systemui", "com.android.vending", "com.google.android.gms", "com.android.packageinstaller", "com.google.android.packageinstaller", "com.android.settings")

    fun esProtegido(paquete: String, propio: String, extra: Set<String>): Boolean =
        paquete == propio || paquete in base || paquete in extra
}
