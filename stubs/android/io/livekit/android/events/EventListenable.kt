// Stand-in for the LiveKit SDK's room event bus: its `events` SharedFlow carries the room's events.
package io.livekit.android.events

import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T>(val events: SharedFlow<T>)
