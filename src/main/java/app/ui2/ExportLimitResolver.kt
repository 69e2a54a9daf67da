/*
 * Maps each Plan to one ConfigRepository value; the when has no else branch, so every Plan value
 * needs its own case.
 */
package app.ui2

import dorvaren.app.config.ConfigRepository

class ExportLimitResolver(private val configRepository: ConfigRepository) {

    fun resolveSetting(plan: Plan): Int = when (plan) {
        Plan.FREE -> configRepository.getConfigVersion()
        Plan.PRO -> configRepository.getProductCount()
        Plan.UNLIMITED -> configRepository.getDelaySeconds()
    }
}
