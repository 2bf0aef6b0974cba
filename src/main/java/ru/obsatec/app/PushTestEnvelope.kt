/*
 * Carries a push test's outcome: scheduling, delay, FCM setup, token, subscription and delivery
 * counts.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON that omits a field decodes it as false or zero.
 */
@Serializable
data class PushTestEnvelope(
    val ok: Boolean = false,
    val scheduled: Boolean = false,
    val delaySeconds: Int = 0,
    val fcmConfigured: Boolean = false,
    val nativeTokenCount: Int = 0,
    val webSubscriptionCount: Int = 0
    ,
    val deliveredCount: Int = 0
)
