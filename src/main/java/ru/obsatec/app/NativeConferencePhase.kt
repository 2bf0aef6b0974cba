/*
 * Five conference phases; unlike call phases, there is no Ringing or Calling.
 */
package ru.obsatec.app

enum class NativeConferencePhase {
    Idle,
    Connecting,
    Connected,
    Ended,
    Failed,
}
