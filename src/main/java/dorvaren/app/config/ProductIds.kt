package dorvaren.app.config

import com.google.gson.annotations.SerializedName as b_2

/**
 * Pro and unlimited tiers default to identical IDs; only proWeekly may be null.
 */
data class ProductIds(
    @b_2("proMonthly")
    val proMonthly: String = "1m_subscription:p4w",
    @b_2("proYearly")
    val proYearly: String = "1y_subscription:p1y",
    @b_2("proWeekly")
    val proWeekly: String? = "1w_pro:proweekly",
    @b_2("unlimitedMonthly")
    val unlimitedMonthly: String = "1m_subscription:p4w",
    @b_2("unlimitedYearly")
    val unlimitedYearly: String = "1y_subscription:p1y"
)
