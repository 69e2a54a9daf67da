/*
 * Builds the purchase-success and limit-reached dialogs, plus two small pieces used around them.
 * Each modal keeps its animation flags in remembered state and starts DelayedFlagJob once in a
 * LaunchedEffect to flip them. Each flag becomes a 0-to-1 animated float that the card composable
 * reads. Hiding a modal takes it out of composition, so showing it again starts every flag and
 * animation from zero.
 */
package app.ui2

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.util.Date

/**
 * The success modal after a purchase or restore: PurchaseCardContent in a dialog, its icon, text
 * and button brought in one after another by DelayedFlagJob.
 */
@Composable
fun SuccessModal(visible: Boolean, tier: Plan, onDismiss: () -> Unit, isRestore: Boolean) {
    if (!visible) return
    val animationStarted = remember { mutableStateOf(false) }
    val contentShown = remember { mutableStateOf(false) }
    val isButtonReady = remember { mutableStateOf(false) }
    // Keyed on Unit, the effect runs once each time the modal enters composition. It is cancelled
    // when the modal leaves, which stops the job midway.
    LaunchedEffect(Unit) { DelayedFlagJob(animationStarted, contentShown, isButtonReady).run() }
    // The State objects go to PurchaseCardContent rather than their values, so the animated values
    // are read inside the card.
    val iconScale = animateFloatAsState(if (animationStarted.value) 1f else 0f, label = "iconScale")
    val contentAlpha = animateFloatAsState(if (contentShown.value) 1f else 0f, label = "contentAlpha")
    Dialog(onDismissRequest = onDismiss) {
        Card { PurchaseCardContent(contentAlpha, iconScale, animationStarted, isRestore, tier, onDismiss, isButtonReady) }
    }
}

/** The limit-reached modal: LimitReachedCard in a dialog; its button closes the modal. */
@Composable
fun LimitModal(visible: Boolean, tier: Plan, cycleStartDate: Date, onDismiss: () -> Unit) {
    if (!visible) return
    val shown = remember { mutableStateOf(false) }
    val isButtonReady = remember { mutableStateOf(false) }
    // shown is passed as both of the first two flags, so setting either one sets the other; only
    // isButtonReady is separate.
    LaunchedEffect(Unit) { DelayedFlagJob(shown, shown, isButtonReady).run() }
    val circleScale = animateFloatAsState(if (shown.value) 1f else 0f, label = "circleScale")
    Dialog(onDismissRequest = onDismiss) {
        LimitReachedCard(tier, cycleStartDate, onDismiss, circleScale, isButtonReady)
    }
}

/** The green disc behind the success check, once its animation has started. */
@Composable
fun SuccessCelebration(started: Boolean) {
    if (started) Box(Modifier.size(80.dp).background(Color(0xFF4CAF50).copy(alpha = 0.2f), CircleShape))
}

/** A plan's card: its name, and an Upgrade button unless the plan is already paid for. */
@Composable
fun PlanCard(plan: Plan, onUpgrade: () -> Unit, isPremium: Boolean) {
    Card {
        Column(Modifier.padding(16.dp)) {
            Text(plan.label)
            // When isPremium is true no button is composed at all, so onUpgrade cannot be reached
            // from this card.
            if (!isPremium) Button(onClick = onUpgrade) { Text("Upgrade") }
        }
    }
}
