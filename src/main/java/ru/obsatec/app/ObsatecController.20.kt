package ru.obsatec.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ObsatecController {
    /**
     * SupervisorJob keeps one failed child from cancelling the other launched jobs. Main.immediate
     * runs launched work inline when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val realtime = RealtimeClient()
    private val callSignaling = CallSignalingClient()
    private val _state = MutableStateFlow(ObsatecUiState())
    val state: StateFlow<ObsatecUiState> = _state.asStateFlow()
    private var reconnectJob: Job? = null
    private var callReconnectJob: Job? = null

    /**
     * Jobs are cancelled after the clients disconnect, so a reconnect scheduled by a synchronous
     * disconnect callback is cancelled too.
     */
    private fun disconnectRealtimeAndCalls() {
        realtime.disconnect()
        callSignaling.disconnect()
        reconnectJob?.cancel()
        callReconnectJob?.cancel()
        clearPendingBusyFinish()
        _state.update {
            it.copy(conference = ConferenceUiState())
        }
        scope.launch { resetLiveKitRoom() }
    }

    /**
     * Only onDisconnected schedules a retry. onError just clears the connected flag.
     */
    private fun connectRealtime() {
        val state = _state.value
        // Without a current user nothing connects and no retry is scheduled.
        val currentUserId = state.currentUserId ?: return
        realtime.connect(
            serverUrl = state.serverUrl,
            token = state.token,
            currentUserId = currentUserId,
            onEvent = { event ->
                scope.launch {
                    // Client callbacks are moved into the controller scope, so state handling runs
                    // on the main dispatcher.
                    handleRealtimeEvent(event)
                }
            },
            onDisconnected = {
                _state.update { it.copy(realtimeConnected = false) }
                scheduleRealtimeReconnect()
            },
            onError = { _ ->
                _state.update { it.copy(realtimeConnected = false) }
            }
        )
    }

    private fun connectCallSignaling() {
        val state = _state.value
        val currentUserId = state.currentUserId ?: return
        callSignaling.connect(
            serverUrl = state.serverUrl,
            token = state.token,
            currentUserId = currentUserId,
            onConnected = {
                _state.update { it.copy(callSignalConnected = true) }
            },
            onSignal = { signal ->
                scope.launch { relayCallSignal(signal) }
            },
            onDisconnected = {
                _state.update { it.copy(callSignalConnected = false) }
                scheduleCallReconnect()
            },
            onError = { _ ->
                _state.update { it.copy(callSignalConnected = false) }
            }
        )
    }

    private fun scheduleRealtimeReconnect() {
        // At most one pending retry. Repeated disconnects while one is waiting add no timers.
        reconnectJob?.let { if (it.isActive) return }
        reconnectJob = scope.launch {
            delay(2_000)
            // After the 2 s wait, retry only if still in the workspace, so leaving it ends the
            // retry loop.
            if (_state.value.phase == AppPhase.Workspace) {
                connectRealtime()
                refresh()
            }
        }
    }

    private fun scheduleCallReconnect() {
        callReconnectJob?.let { if (it.isActive) return }
        callReconnectJob = scope.launch {
            delay(2_000)
            if (_state.value.phase == AppPhase.Workspace) {
                connectCallSignaling()
            }
        }
    }

    private suspend fun handleRealtimeEvent(event: RealtimeEvent) {
        when (event) {
            is RealtimeEvent.MessageCreated -> {
                // Created and updated events both upsert by id, so a repeated create does not
                // duplicate a message.
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(messages = it.snapshot.messages.upsert(event.message) { m -> m.id }))
                }
            }
            is RealtimeEvent.MessageUpdated -> {
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(messages = it.snapshot.messages.upsert(event.message) { m -> m.id }))
                }
            }
            is RealtimeEvent.ChannelCreated -> {
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(channels = it.snapshot.channels.upsert(event.channel) { channel -> channel.id }))
                }
            }
            is RealtimeEvent.ChannelUpdated -> {
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(channels = it.snapshot.channels.upsert(event.channel) { channel -> channel.id }))
                }
            }
            is RealtimeEvent.ChannelsUpdated -> {
                _state.update {
                    // Drop the selection when the selected channel is no longer in the list
                    val selectedId = it.selectedChannelId?.takeIf { id -> event.channels.any { channel -> channel.id == id } }
                    val newPinOrder = reconcileChatPinOrder(it.chatPinOrder, event.channels, it.currentUserId)
                    // update may rerun this block if state changes concurrently, so the save can
                    // run more than once with the same order.
                    if (newPinOrder != it.chatPinOrder) saveChatPinOrder(newPinOrder)
                    it.copy(
                        snapshot = it.snapshot.copy(channels = event.channels),
                        selectedChannelId = selectedId,
                        chatPinOrder = newPinOrder
                    )
                }
            }
            is RealtimeEvent.PresenceUpdated -> {
                _state.update { state ->
                    val user = state.snapshot.users[event.userId] ?: return@update state
                    state.copy(
                        snapshot = state.snapshot.copy(
                            users = state.snapshot.users + (event.userId to user.copy(
                                status = event.status,
                                lastSeenAt = event.lastSeenAt ?: user.lastSeenAt
                            ))
                        )
                    )
                }
            }
            is RealtimeEvent.UsersUpdated -> {
                // Replaces the whole user map, dropping users absent from the event.
                _state.update { it.copy(snapshot = it.snapshot.copy(users = event.users)) }
            }
            is RealtimeEvent.ConferenceRoomsUpdated -> {
                _state.update {
                    it.copy(snapshot = it.snapshot.copy(conferenceRooms = event.rooms))
                }
            }
            RealtimeEvent.SnapshotRefresh -> refresh()
        }
    }

}
