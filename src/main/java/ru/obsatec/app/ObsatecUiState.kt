/*
 * Holds every value the app's screens read, from server address and session through the loaded
 * snapshot, compose, call, AI, marketplace and mail fields. All fields are vals with defaults. The
 * three computed properties resolve stored ids against the snapshot each time they are read, so
 * they follow snapshot updates without separate fields.
 */
package ru.obsatec.app

/**
 * With all defaults, ObsatecUiState() starts at phase Server with an empty URL and token, no user
 * and nothing loading.
 */
data class ObsatecUiState(
    val serverUrl: String = "",
    val token: String = "",
    val currentUserId: String? = null,
    val snapshot: AppSnapshotDto = AppSnapshotDto(),
    val phase: AppPhase = AppPhase.Server,
    val selectedChannelId: String? = null,
    val focusedMessageId: String? = null,
    val messageDraft: String = "",
    val replyingToMessageId: String? = null,
    val composingConfidential: Boolean = false,
    val composingScheduledAt: Long? = null,
    val loading: Boolean = false,
    val sending: Boolean = false,
    val recordingVoice: Boolean = false,
    val voiceRecordingStartedAt: Long? = null,
    val realtimeConnected: Boolean = false,
    val callSignalingConnected: Boolean = false,
    val pushRegistered: Boolean = false,
    val chatPinOrder: List<String> = emptyList(),
    val moreSectionOrder: List<String> = emptyList(),
    val pendingNotificationAcceptCallId: String? = null,
    val call: CallUiState = CallUiState(),
    val conference: ConferenceUiState = ConferenceUiState(),
    val aiPrompt: String = "",
    val aiResponse: String = "",
    val aiProviderName: String = "",
    val aiBusy: Boolean = false,
    val marketplaceApps: List<MarketplaceAppDto> = emptyList(),
    val marketplaceLoading: Boolean = false,
    val mailMessages: List<MailMessageDto> = emptyList(),
    val mailLoading: Boolean = false,
    val mailPasswordStored: Boolean = false,
    val mailStatus: String = "",
    val error: String? = null
) {
    /**
     * Reads the snapshot.users map by id, giving null when no id is set or the map lacks it.
     */
    val currentUser: UserDto?
        get() = currentUserId?.let { snapshot.users[it] }

    /**
     * Scans snapshot.channels on each read and returns the first id match, or null if the id is
     * unset or absent.
     */
    val selectedChannel: ChannelDto?
        get() = selectedChannelId?.let { id -> snapshot.channels.firstOrNull { it.id == id } }

    // Deleted messages cannot be replied to.
    val replyingToMessage: MessageDto?
        get() = replyingToMessageId?.let { id -> snapshot.messages.firstOrNull { it.id == id && it.deletedAt == null } }
}
