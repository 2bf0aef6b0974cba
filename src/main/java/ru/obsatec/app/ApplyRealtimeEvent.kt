package ru.obsatec.app

import kotlinx.coroutines.flow.update

private suspend fun ObsatecController.applyRealtimeEvent(event: RealtimeEvent) {
    // Set before handling, so the handler already sees realtimeConnected as true.
    _state.update { it.copy(realtimeConnected = true) }
    handleRealtimeEvent(event)
}
