/*
 * Stores the update-ready notice as one composable lambda. It is typed as an extension on
 * AnimatedVisibilityScope so it can be passed where AnimatedVisibility expects its content,
 * although the body never uses that scope.
 */
package cl.renmetro.diag.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Contenido del aviso de actualización lista: un punto y el texto, dentro de un AnimatedVisibility.
 */
internal object PantallaLauncherComposableSingletons {
  val avisoActualizacion: @Composable AnimatedVisibilityScope.() -> Unit = {
    Row(modifier = Modifier.padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
      Canvas(modifier = Modifier.size(7.dp)) {
        drawCircle(Paleta.ok)
      }
      // The leading spaces in the string make the gap after the dot, because the Row sets no
      // spacing between its children.
      Text(
        "  Actualización lista · se aplicará al próximo reinicio",
        style = estilo(11, Paleta.ok.copy(alpha = 0.85f)),
      )
    }
  }
}
