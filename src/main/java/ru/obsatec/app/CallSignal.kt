package ru.obsatec.app

/**
 * Signals of the call-signalling socket; toUserId is the user a signal is addressed to.
 */
sealed class CallSignal {
    abstract val toUserId: String

    data class Invite(val invite: CallInviteDto) : CallSignal() {
        override val toUserId: String get() = invite.toUserId
    }

    data class InviteAccepted(val callId: String, override val toUserId: String) : CallSignal()
    data class InviteDeclined(val callId: String, override val toUserId: String) : CallSignal()
    data class Busy(val callId: String, override val toUserId: String) : CallSignal()
    data class Hangup(val callId: String, override val toUserId: String) : CallSignal()
}
