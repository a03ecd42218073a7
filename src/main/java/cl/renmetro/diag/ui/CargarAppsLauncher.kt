package cl.renmetro.diag.ui

// Carga de las apps del lanzador.
internal suspend fun cargarAppsLauncher(actividad: MainActivity) = cargarApps(actividad)
