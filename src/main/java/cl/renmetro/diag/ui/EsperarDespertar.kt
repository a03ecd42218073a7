package cl.renmetro.diag.ui

import kotlinx.coroutines.channels.Channel

// Espera hasta que llegue un aviso por el canal `despertar`.
internal suspend fun esperarDespertar(despertar: Channel<Unit>) { despertar.receive() }
