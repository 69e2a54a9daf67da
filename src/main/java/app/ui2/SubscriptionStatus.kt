/*
 * Snapshot of a plan, its cycle's video usage and remaining quota.
 */
package app.ui2

import java.util.Date

data class SubscriptionStatus(
    val tier: Plan,
    val videosUsedThisCycle: Int,
    val cycleStartDate: Date,
    val canCreateVideo: Boolean,
    val remainingVideos: Int
)
