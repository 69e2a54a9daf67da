/*
 * Lays out the success card shown after a purchase or a restore: an animated check icon, a
 * greeting, a plan badge for the PRO and UNLIMITED plans, and a Continue button. The caller owns
 * all the animation state. iconScale scales the icon box, contentAlpha fades the text column,
 * animationStarted goes to SuccessCelebration and isButtonReady springs the button's scale, so
 * each one moves when the caller changes its value. The button calls onContinue directly.
 */
package app.ui2

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.PurchaseCardContent(
    contentAlpha: State<Float>,
    iconScale: State<Float>,
    animationStarted: MutableState<Boolean>,
    isRestore: Boolean,
    plan: Plan,
    onContinue: () -> Unit,
    isButtonReady: MutableState<Boolean>
) {
    // isRestore only selects the greeting; the rest of the card is the same in both cases.
    val welcomeText = if (isRestore) "🎉 Welcome back!" else "🎉 Thank you for your purchase!"
    Column(
        modifier = Modifier.padding(32.dp).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(16.dp))
        // Scaling through a modifier changes the drawn size of the box, but it still takes 80 dp
        // in the layout.
        Box(
            modifier = Modifier.size(80.dp).scale(iconScale.value),
            contentAlignment = Alignment.Center
        ) {
            // SuccessCelebration comes first, so the Box draws the icon on top of it.
            SuccessCelebration(animationStarted.value)
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = "Success",
                modifier = Modifier.size(64.dp),
                tint = Color(4283215696L)
            )
        }
        Spacer(modifier = Modifier.height(24.dp))
        // Reading contentAlpha inside the graphicsLayer block defers the read to the layer stage,
        // so a changing alpha redraws the column without recomposing its texts.
        Column(
            modifier = Modifier.graphicsLayer { alpha = contentAlpha.value },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = welcomeText,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "You can now start captioning and subtitling videos! 🎬",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(modifier = Modifier.height(24.dp))
            // Other plans get no badge, only the spacer below.
            if (plan == Plan.PRO || plan == Plan.UNLIMITED) {
                // Gold tint for the unlimited plan, primary tint otherwise
                val badgeColor = if (plan == Plan.UNLIMITED) {
                    Color(0xFFFFD700).copy(alpha = 0.2f)
                } else {
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
                }
                Card(
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = badgeColor)
                ) {
                    Text(text = plan.name)
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
            // With isButtonReady false the button draws at 0.8 of its size; when it turns true, a
            // damping ratio of 0.5 makes the scale overshoot 1.0 before settling.
            val buttonScale by animateFloatAsState(
                targetValue = if (isButtonReady.value) 1.0f else 0.8f,
                animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
                label = "buttonScale"
            )
            // The scale comes after the 56 dp height, so the button keeps its full layout space
            // while it grows.
            Button(
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth().height(56.dp).scale(buttonScale),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 8.dp,
                    pressedElevation = 12.dp
                )
            ) {
                Text(text = "Continue")
            }
        }
    }
}
