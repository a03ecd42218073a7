/*
 * Draws two overlays for a key-driven maintenance mode: a floating notice near the bottom center,
 * and a centered menu panel that highlights one option. Neither function keeps any state. The
 * caller owns the selected index and the key handling, and passes a new seleccion to move the
 * highlight.
 */
package cl.renmetro.diag.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Menú de mantenimiento: lista de entradas con la actual resaltada.
 *
 * - arriba / abajo: mueven la selección.
 * - ok: activa la entrada actual.
 * - back: sale del menú.
 */

/** Aviso abajo y al centro de la pantalla, sobre un panel con borde de acento. */
@Composable
internal fun AvisoFlotante(texto: String) {
    // The outer box fills the screen only to position the notice, and its 48 dp bottom padding
    // lifts the notice off the edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 48.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Clip, background and border use the same 14 dp shape, so the fill and the outline round
        // at the same corners. Padding comes last, so it spaces the text inside the border.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Paleta.panel)
                .border(2.dp, Paleta.acento, RoundedCornerShape(14.dp))
                .padding(horizontal = 24.dp, vertical = 16.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(texto, textAlign = TextAlign.Center, style = estilo(17, Paleta.texto, true))
        }
    }
}

/**
 * Render del menú. La selección llega del llamador; aquí no se manejan teclas.
 */
@Composable
internal fun MenuMantenimiento(
    opciones: List<String>,
    seleccion: Int,
    titulo: String = "Mantenimiento",
) {
    Box(
        modifier = Modifier.fillMaxSize().background(Paleta.noche.copy(alpha = 0.82f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(460.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Paleta.panel)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(titulo, style = estilo(24, Paleta.texto, true))
            Text(
                "Arriba/abajo para elegir · OK para activar · BACK para salir.",
                textAlign = TextAlign.Start,
                style = estilo(13, Paleta.niebla),
            )
            // Highlighting works by index. A seleccion outside 0 until opciones.size, such as -1,
            // highlights nothing, and an empty list shows only the title and the hint.
            opciones.forEachIndexed { i, label ->
                val activo = i == seleccion
                // Idle rows draw their 2 dp border in Paleta.panel, the panel's own color, so the
                // border blends in and each row keeps the same size whether active or not.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (activo) Paleta.acento else Paleta.noche)
                        .border(2.dp, if (activo) Paleta.texto else Paleta.panel, RoundedCornerShape(12.dp))
                        .padding(horizontal = 18.dp, vertical = 14.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The active row inverts the colors: its text takes Paleta.noche, the fill of
                    // the idle rows.
                    Text(label, style = estilo(17, if (activo) Paleta.noche else Paleta.texto, true))
                }
            }
        }
    }
}
