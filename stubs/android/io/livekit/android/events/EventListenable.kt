// Stand-in for the LiveKit SDK's room event bus: collectable itself and through its `events` SharedFlow.
package io.livekit.android.events

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T>(val events: SharedFlow<T>) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) = events.collect(collector)
}
