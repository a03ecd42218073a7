/*
 * Holds one reusable composable lambda whose whole body is a call to Eventos.
 */
package cl.renmetro.diag.ui

import androidx.compose.runtime.Composable

/**
 * Contenido que muestra los eventos.
 */
internal object PantallaPrincipalComposableSingletons {
  val contenidoEventos: @Composable () -> Unit = {
    Eventos()
  }
}
