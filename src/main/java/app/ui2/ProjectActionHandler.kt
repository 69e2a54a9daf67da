/*
 * A callable that dispatches project-list actions by an integer code. Code 0 opens a project
 * through an upgrade modal, a pending or ready ad, or directly. Code 1 regenerates a thumbnail,
 * and any other code asks for confirmation before deleting. The arg must be a Project for code 0
 * and the default branch and a String id for code 1; any other type throws a ClassCastException.
 */
package app.ui2

import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import dorvaren.app.MainActivity
import kotlinx.coroutines.launch

class ProjectActionHandler(
    private val activity: MainActivity,
    private val action: Int
) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        with(activity) {
            when (action) {
                0 -> {
                    val project = arg as Project
                    // Check if we should show an ad before opening the project
                    val adConfig = configRepository.currentConfig.value.appLovin.adTriggers.projectTap
                    val adManager = appLovinAdManager

                    // The modal appears only when shouldShowAd, which reads the manager's
                    // configRepository, agrees and the projectTap trigger in the activity's
                    // configRepository has showUpgradeBefore set.
                    if (adManager.shouldShowAd("projectTap", adManager.configRepository.currentConfig.value.appLovin) && adConfig.showUpgradeBefore) {
                        try {
                            val featureConfig = configRepository.currentConfig.value.features
                            val title = featureConfig.exportUpgradeModalTitle
                            val description = featureConfig.exportUpgradeModalDescription
                            val modal = PromoDialog(
                                context = activity,
                                title = title,
                                description = description,
                                secondaryButtonText = when {
                                    appLovinAdManager.isAdReady() -> "Continue Free (Watch Ad)"
                                    appLovinAdManager.isLoadingAd.value -> "Continue Free (Loading Ad...)"
                                    else -> "Continue Free"
                                },
                                primaryAction = {
                                    try {
                                        MainActivity.openOfferWall(activity)
                                    } catch (ex: Exception) {
                                        Log.e("MainActivity", "Error launching OfferWall", ex)
                                    }
                                },
                                secondaryAction = {
                                    try {
                                        // The secondary button goes through proceedWithProjectTap
                                        // rather than openVideoEditor, and any exception it throws
                                        // is only logged.
                                        proceedWithProjectTap(project)
                                    } catch (ex: Exception) {
                                        Log.e("MainActivity", "Error proceeding with project tap", ex)
                                    }
                                }
                            )
                            modal.show()
                        } catch (e: Exception) {
                            // If building or showing the modal throws, the project still opens
                            // directly.
                            Log.e("MainActivity", "Error showing upgrade modal", e)
                            openVideoEditor(project)
                        }
                    } else if (appLovinAdManager.isLoadingAd.value) {
                        Log.d("MainActivity", "Ad is loading, waiting briefly for it to become ready")
                        lifecycleScope.launch {
                            waitForAdThenOpen(project)
                        }
                    } else if (appLovinAdManager.isAdReady()) {
                        // The second and third lambdas both open the editor, so the project opens
                        // whichever of those two callbacks fires; the first does nothing.
                        appLovinAdManager.showAd(
                            activity,
                            "projectTap",
                            {},
                            { openVideoEditor(project) },
                            { openVideoEditor(project) }
                        )
                    } else {
                        Log.d("MainActivity", "No ad ready or configured, proceeding directly to project")
                        openVideoEditor(project)
                    }
                }

                1 -> {
                    val projectId = arg as String
                    // lifecycleScope cancels this coroutine when the activity's lifecycle is
                    // destroyed.
                    lifecycleScope.launch {
                        RegenerateThumbnailCoroutine(activity, projectId).run()
                    }
                }

                else -> {
                    val project = arg as Project
                    // Deletion starts only from the positive button; Cancel passes a null
                    // listener, so it just closes the dialog.
                    AlertDialog.Builder(activity)
                        .setTitle("Delete project?")
                        .setMessage("Are you sure you want to delete '${project.name}'?")
                        .setPositiveButton("Delete") { _, _ ->
                            lifecycleScope.launch {
                                DeleteProjectCoroutine(activity, project).run()
                            }
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
            }
        }
    }
}
