/*
 * Names the store product ids for each subscription plan, read from JSON.
 */
package dorvaren.app.config

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; pro and
 * unlimited share defaults, and only proWeekly may be null.
 */
data class ProductIds(
    @SerializedName("proMonthly")
    val proMonthly: String = "1m_subscription:p4w",
    @SerializedName("proYearly")
    val proYearly: String = "1y_subscription:p1y",
    @SerializedName("proWeekly")
    val proWeekly: String? = "1w_pro:proweekly",
    @SerializedName("unlimitedMonthly")
    val unlimitedMonthly: String = "1m_subscription:p4w",
    @SerializedName("unlimitedYearly")
    val unlimitedYearly: String = "1y_subscription:p1y"
)
