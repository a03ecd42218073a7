/*
 * The launcher screen: a hero for the focused app, a bar of buttons (update, settings, network),
 * the app grid, the floating notice, the events screen and the maintenance menu. It joins the
 * pieces of this package: the grid is fed through ItemLauncher / ClaveItem / TipoItem / SpanItem,
 * focus is restored by launcherInicioFocos and launcherGrillaFocos, and the app list is reloaded
 * whenever despertar is signalled (package changes, the update button).
 */
package cl.renmetro.diag.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import cl.renmetro.nucleo.Nucleo
import cl.renmetro.nucleo.apps.AutoActualizacion
import cl.renmetro.nucleo.apps.Instalador
import cl.renmetro.nucleo.apps.ProgresoInstalacion
import cl.renmetro.nucleo.politica.MotorPolitica
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object Paleta {
    val noche = Color(0xFF0E1A24)
    val panel = Color(0xFF1C2B38)
    val acento = Color(0xFF2E9BE6)
    val texto = Color(0xFFF2F5F7)
    val niebla = Color(0xFF9AA8B4)
    val ok = Color(0xFF4CC38A)
}

internal fun estilo(tamano: Int, color: Color, negrita: Boolean = false) =
    TextStyle(fontSize = tamano.sp, color = color, fontWeight = if (negrita) FontWeight.Bold else FontWeight.Normal)

/** Placeholder art: a solid circle for settings, a solid arrow for update. */
internal fun DrawScope.iconoAjustes(color: Color) = drawCircle(color, radius = size.minDimension / 2.4f)

internal fun DrawScope.iconoActualizar(color: Color) = drawPath(
    Path().apply { moveTo(size.width / 2, 0f); lineTo(size.width, size.height); lineTo(0f, size.height); close() }, color)

/** Where focus was: the last HOME count seen and the index of the last focused tile. */
internal class MemoriaFoco(var inicio: Int = -1, var indice: Int = 0)

/**
 * Written by the effect keyed on the focused package, and kept when focus becomes null.
 */
@Volatile internal var ultimoFoco: String? = null
@Volatile internal var dibujadoInformado = false

/** The launchable apps, plus the apps the policy requires that are not installed yet. */
internal suspend fun cargarApps(actividad: MainActivity): List<AppLauncher> = withContext(Dispatchers.IO) {
    val pm = actividad.packageManager
    // A LinkedHashMap keeps the first entry per package, so a package listed under both categories
    // keeps its leanback label and position. Leanback apps come first, and the map gives the grid
    // the unique keys it needs.
    val vistos = LinkedHashMap<String, AppLauncher>()
    for (categoria in listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER)) {
        for (ri in pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(categoria), 0)) {
            val p = ri.activityInfo.packageName
            // The launcher leaves itself out of its own grid.
            if (p == actividad.packageName || p in vistos) continue
            vistos[p] = AppLauncher(p, ri.loadLabel(pm).toString(), null, false, true, colorDe(p))
        }
    }
    // A required package joins only when no entry has it and getPackageInfo throws for it. It is
    // then shown by package name as not installed.
    MotorPolitica.ultimaPolitica()?.requeridas?.forEach { r ->
        if (r.paquete !in vistos && runCatching { pm.getPackageInfo(r.paquete, 0) }.isFailure) {
            vistos[r.paquete] = AppLauncher(r.paquete, r.paquete, null, false, false, colorDe(r.paquete))
        }
    }
    vistos.values.toList()
}

/**
 * Hue comes from the package's hash with the sign bit cleared, modulo 360. A hash of 725 gives hue
 * 5, and the same package always gets the same colour.
 */
private fun colorDe(paquete: String) = Color.hsv((paquete.hashCode() and 0x7fffffff) % 360f, 0.45f, 0.5f)

/** Fills each app's image (banner, else icon) off the main thread. */
internal suspend fun bajarImagenes(actividad: MainActivity) = withContext(Dispatchers.IO) {
    val pm = actividad.packageManager
    // Does nothing before the first load.
    val lista = actividad.apps.value ?: return@withContext
    actividad.apps.value = lista.map { a ->
        if (!a.instalada || a.imagen != null) return@map a
        val banner = runCatching { pm.getApplicationBanner(a.paquete) }.getOrNull()
        // The banner is preferred; the icon is used only when no banner is returned.
        val d = banner ?: runCatching { pm.getApplicationIcon(a.paquete) }.getOrNull()
        val img = d?.let { runCatching { it.toBitmap().asImageBitmap() }.getOrNull() }
        // If a banner exists but its bitmap fails, the image stays null and there is no fallback
        // to the icon.
        a.copy(imagen = img, esBanner = banner != null && img != null)
    }
}

@Composable
internal fun PantallaLauncher(actividad: MainActivity) {
    val apps = actividad.apps
    // CONFLATED keeps at most one wake-up. Several package broadcasts during one load cause a
    // single extra reload.
    val despertar = remember { Channel<Unit>(Channel.CONFLATED) }
    val aviso = remember { mutableStateOf<String?>(null) }
    val actualizando = remember { mutableStateOf(false) }
    val abriendo = remember { mutableStateOf<String?>(null) }
    val enfocada = remember { mutableStateOf<String?>(null) }
    val heroe = remember { mutableStateOf<String?>(null) }
    // One FocusRequester per package, shared with ItemLauncher and the focus effects.
    val focos = remember { HashMap<String, FocusRequester>() }
    // Remembered, so the last HOME count and tile index survive recomposition.
    val memoria = remember { MemoriaFoco() }
    val focoEnGrilla = remember { mutableStateOf(false) }
    val focoEnBarra = remember { mutableStateOf(false) }
    val visible = remember { mutableStateOf(true) }
    // Recomputed on every recomposition from the activity's events flag.
    visible.value = !actividad.enEventos.value
    val estadoGrilla = rememberLazyGridState()
    val progreso = Instalador.progreso.collectAsState()
    val pendiente by AutoActualizacion.pendienteFlujo.collectAsState()
    val alcance = rememberCoroutineScope()

    fun revisar() {
        // The flag is set before the coroutine starts, so a second press in between is ignored.
        // actualizarLauncher receives the same flag.
        if (actualizando.value) return
        actualizando.value = true
        alcance.launch { actualizarLauncher(despertar, aviso, actualizando) }
    }
    // A settings screen that cannot be opened is skipped without a notice.
    fun abrirAjustes(accion: String) { runCatching { actividad.startActivity(Intent(accion).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
    // Reassigned on each recomposition, so the activity always calls the current closures. "Salir"
    // and any unmatched text close the events screen.
    actividad.alElegir = { opcion ->
        when (opcion) {
            "Revisar actualización" -> revisar()
            "Eventos" -> actividad.enEventos.value = true
            "Ajustes" -> abrirAjustes(Settings.ACTION_SETTINGS)
            "Cambiar red" -> abrirAjustes(Settings.ACTION_WIFI_SETTINGS)
            else -> actividad.enEventos.value = false
        }
    }
    val alPulsar: (AppLauncher) -> Unit = { app ->
        if (!app.instalada) {
            aviso.value = "${app.nombre} aún se está instalando"
        } else {
            val pm = actividad.packageManager
            // A leanback launch intent is preferred over the ordinary one.
            val intent = pm.getLeanbackLaunchIntentForPackage(app.paquete) ?: pm.getLaunchIntentForPackage(app.paquete)
            if (intent == null) aviso.value = "No se pudo abrir ${app.nombre}"
            else {
                // Set before starting the app, so the tile shows "Abriendo…" at once.
                // alPulsarAbriendo receives the same state.
                abriendo.value = app.paquete
                runCatching { actividad.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                alcance.launch { alPulsarAbriendo(app, abriendo) }
            }
        }
    }
    // The index is remembered so focus can return to the same tile later.
    val alEnfocar: (Int, AppLauncher) -> Unit = { i, app -> enfocada.value = app.paquete; memoria.indice = i }

    // First load on entry, then one reload per wake-up. The loop ends when the screen leaves the
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            apps.value = cargarAppsLauncher(actividad)
            bajarImagenesLauncher(actividad)
            esperarDespertar(despertar)
        }
    }
    // Package changes reload the grid; a removal is reported to the policy engine.
    DisposableEffect(Unit) {
        val receptor = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val paquete = i.data?.schemeSpecificPart
                // Only a real removal is reported. The removal half of an update carries
                // EXTRA_REPLACING and is skipped.
                if (i.action == Intent.ACTION_PACKAGE_REMOVED && paquete != null && !i.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    MotorPolitica.notarDesinstalada(paquete)
                }
                // Additions, changes and removals all wake the reload loop.
                despertar.trySend(Unit)
            }
        }
        val filtro = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED); addAction(Intent.ACTION_PACKAGE_REMOVED); addAction(Intent.ACTION_PACKAGE_CHANGED)
            addDataScheme("package")
        }
        // A failed registration is not fatal. Its outcome goes to DesregistrarReceptor, which the
        // effect returns as its cleanup.
        val registrado = runCatching { actividad.registerReceiver(receptor, filtro, Context.RECEIVER_EXPORTED) }.isSuccess
        DesregistrarReceptor(registrado, actividad, receptor)
    }
    DisposableEffect(enfocada.value) {
        // A null focus leaves the last known package in place.
        enfocada.value?.let { ultimoFoco = it }
        SinLimpieza()
    }
    LaunchedEffect(apps.value) { reportarDibujoCompleto(apps.value, actividad) }
    LaunchedEffect(Unit) { launcherHeroeSync(enfocada, heroe) }
    // Restarts on each HOME press counted by the activity.
    LaunchedEffect(actividad.inicio.intValue) { launcherInicioFocos(memoria, actividad.inicio, apps, estadoGrilla, focos) }
    // Reruns when the list changes or the events screen opens or closes, so focus is placed again
    // over the grid.
    LaunchedEffect(apps.value, visible.value) {
        launcherGrillaFocos(true, memoria, focos, apps, visible, focoEnGrilla, focoEnBarra, estadoGrilla)
    }
    LaunchedEffect(aviso.value, actualizando.value) {
        // A notice is cleared after 6 seconds, but never while an update runs. A new notice
        // restarts the effect and its 6 seconds.
        if (aviso.value != null && !actualizando.value) { delay(6000); aviso.value = null }
    }

    Box(Modifier.fillMaxSize().background(Paleta.noche)) {
        Column(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val lista = apps.value
            // The hero follows heroe, not enfocada directly. With no match it shows the panel
            // colour and "Renmetro".
            val h = lista?.firstOrNull { it.paquete == heroe.value }
            Box(Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(16.dp)).background(h?.color ?: Paleta.panel)) {
                h?.imagen?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                Text(h?.nombre ?: "Renmetro", Modifier.align(Alignment.BottomStart).padding(20.dp), style = estilo(30, Paleta.texto, true))
            }
            Row(Modifier.onFocusChanged { focoEnBarra.value = it.hasFocus }, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                BotonIcono(BotonIconoActualizar, "Revisar actualización") { revisar() }
                BotonIcono(BotonIconoAjustes, "Ajustes") { abrirAjustes(Settings.ACTION_SETTINGS) }
                // The network button draws a centred square at 60% of the canvas and uses its own
                // pointer loop instead of the default.
                BotonIcono({ c -> drawRect(c, Offset(size.width * 0.2f, size.height * 0.2f), size * 0.6f) }, "Cambiar red", { botonCambiarRedLoop(it) }) {
                    abrirAjustes(Settings.ACTION_WIFI_SETTINGS)
                }
            }
            // The update notice is shown while AutoActualizacion holds a pending build.
            AnimatedVisibility(pendiente != null, content = PantallaLauncherComposableSingletons.avisoActualizacion)
            if (lista != null) {
                val item = ItemLauncher(lista, lista.map { it.paquete }, progreso, focos, alEnfocar, alPulsar, abriendo)
                // Five fixed columns, each tile one cell wide. Keys are package names, so focus
                // and tile state follow an app when the list changes. The content type splits
                // banner and icon tiles.
                LazyVerticalGrid(GridCells.Fixed(5), Modifier.fillMaxSize().onFocusChanged { focoEnGrilla.value = it.hasFocus }, estadoGrilla) {
                    items(
                        lista.size,
                        ClaveItem({ it.paquete }, lista),
                        SpanItem({ _, _ -> GridItemSpan(1) }, lista),
                        TipoItem({ it.esBanner }, lista),
                    ) { i -> item(this, i) }
                }
            }
        }
        // The last drawn is on top: events over the grid, then the notice, then the menu.
        if (actividad.enEventos.value) PantallaPrincipalComposableSingletons.contenidoEventos()
        aviso.value?.let { AvisoFlotante(it) }
        if (actividad.menuAbierto.value) MenuMantenimiento(MainActivity.OPCIONES_MENU, actividad.menuSeleccion.intValue)
    }
}

@Composable
internal fun TileApp(
    app: AppLauncher, progreso: ProgresoInstalacion?, abriendo: Boolean, focusRequester: FocusRequester,
    index: Int, alEnfocar: (Int, AppLauncher) -> Unit, alPulsar: (AppLauncher) -> Unit,
) {
    // Starts at full size; pulsarAnimacion changes it on each click.
    val pulso = remember { Animatable(1f) }
    val alcance = rememberCoroutineScope()
    var enfocado by remember { mutableStateOf(false) }
    val forma = RoundedCornerShape(10.dp)
    // The scale comes before the clip and border, so the pulse grows the whole tile with its
    // frame. The border is visible only while the tile has focus.
    Box(
        Modifier.padding(6.dp).scale(pulso.value).aspectRatio(16f / 9f).clip(forma)
            .background(if (app.instalada) app.color else Paleta.panel)
            .border(3.dp, if (enfocado) Paleta.texto else Color.Transparent, forma)
            .focusRequester(focusRequester)
            .onFocusChanged { enfocado = it.isFocused; if (it.isFocused) alEnfocar(index, app) }
            .pointerInput(focusRequester) { awaitPointerEventScope { vigilarFoco(focusRequester) } }
            .clickable { alcance.launch { pulsarAnimacion(pulso) }; alPulsar(app) },
    ) {
        app.imagen?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = if (app.esBanner) ContentScale.Crop else ContentScale.Fit) }
        Text(app.nombre, Modifier.align(Alignment.BottomStart).padding(8.dp), style = estilo(13, Paleta.texto, true))
        // Priority: install progress first, then "Abriendo…", then "Pendiente" for apps not
        // installed.
        val marca = when {
            progreso != null -> "${progreso.etapa}…"
            abriendo -> "Abriendo…"
            !app.instalada -> "Pendiente"
            else -> null
        }
        marca?.let { Text(it, Modifier.align(Alignment.TopEnd).padding(6.dp), style = estilo(11, Paleta.texto)) }
    }
}

@Composable
internal fun BotonIcono(
    icono: DrawScope.(Color) -> Unit, palabra: String,
    bucle: suspend AwaitPointerEventScope.(FocusRequester) -> Unit = { botonIconoLoop(it) }, alPulsar: () -> Unit,
) {
    // Each button keeps its own requester across recompositions and hands it to its pointer loop.
    val fr = remember { FocusRequester() }
    var enfocado by remember { mutableStateOf(false) }
    // Colours invert on focus: dark ink on the accent colour.
    val tinta = if (enfocado) Paleta.noche else Paleta.texto
    Row(
        Modifier.clip(RoundedCornerShape(20.dp)).background(if (enfocado) Paleta.acento else Paleta.panel)
            .focusRequester(fr).onFocusChanged { enfocado = it.isFocused }
            .pointerInput(fr) { awaitPointerEventScope { bucle(fr) } }
            .clickable(onClick = alPulsar).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(Modifier.size(14.dp)) { icono(tinta) }
        Text("  $palabra", style = estilo(14, tinta))
    }
}

/** Recent core log entries, the last policy outcome and the paused apps. */
@Composable
internal fun Eventos() {
    val entradas by Nucleo.log.recientes.collectAsState()
    val ultimo by MotorPolitica.ultimo.collectAsState()
    val rendidas by MotorPolitica.rendidas.collectAsState()
    Column(Modifier.fillMaxSize().background(Paleta.noche).padding(32.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Eventos", style = estilo(24, Paleta.texto, true))
        ultimo?.let { Text("Política: ${it.mensaje}", style = estilo(15, if (it.ok) Paleta.ok else Paleta.texto)) }
        rendidas.forEach { Text("En pausa: ${it.paquete} (${it.fallos} fallos) ${it.mensaje}", style = estilo(14, Paleta.niebla)) }
        LazyColumn {
            // Newest entries first. Info entries are dimmed, and any other level uses the bright
            // text colour.
            items(entradas.asReversed()) { e -> Text("${e.nivel} ${e.tag}: ${e.mensaje}", style = estilo(13, if (e.nivel == 'I') Paleta.niebla else Paleta.texto)) }
        }
    }
}
