/*
 * Seven call phases; declaration order fixes each ordinal, Idle being zero.
 */
package ru.obsatec.app

enum class NativeCallPhase {
    Idle,
    Ringing,
    Calling,
    Connecting,
    Connected,
    Ended,
    Failed,
}
