/*
 * Renders the card shown when a plan's limit is used up: an icon circle, a heading with the plan
 * label, a message with the reset date and an Upgrade button. Both animations are driven from
 * outside through the State parameters, so the caller owns their timing. The circle reads
 * circleScale's value directly, while the button eases toward a target chosen from isButtonReady
 * using a spring. The composable keeps no state of its own beyond that spring animation.
 */
package app.ui2

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Card shown when the plan's limit is used up. The reset date is one calendar month after cycleStartDate,
 * and the Upgrade button calls onUpgrade.
 */
@Composable
fun LimitReachedCard(
    tier: Plan,
    cycleStartDate: Date,
    onUpgrade: () -> Unit,
    circleScale: State<Float>,
    isButtonReady: State<Boolean>,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth(),
    ) {
        // The 32dp padding applies on every side, and the horizontal alignment centres the circle,
        // texts and button within the full-width card.
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Gold circle for the unlimited plan, theme primary otherwise
            val circleColor = if (tier == Plan.UNLIMITED) {
                // Only the exact UNLIMITED value gets the fixed color; the alpha of 0.2 keeps both
                // variants as a faint tint behind the icon.
                Color(0xFFFFD700).copy(alpha = 0.2f)
            } else {
                MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
            }

            // The circle is scaled by the current value of circleScale, so that state changes its
            // size rather than its transparency.
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .scale(circleScale.value)
                    .background(circleColor, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph is a single escaped character drawn at 40sp inside the 80dp circle,
                // centred by the Box's contentAlignment.
                Text(
                    text = "\u23f0",
                    fontSize = 40.sp,
                    style = MaterialTheme.typography.headlineLarge,
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // The plan's label is interpolated into the heading, so each plan shows its own name
            // here.
            Text(
                text = "Limit Reached (${tier.label})",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium,
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Calendar.getInstance uses the device's default time zone, so the reset day is
            // computed and shown in local time. Adding one MONTH keeps the day of month where
            // possible and otherwise pins it to the month's last day, so a cycle starting on the
            // 31st of a month followed by a 30-day month resets on the 30th.
            val calendar = Calendar.getInstance()
            calendar.setTime(cycleStartDate)
            calendar.add(Calendar.MONTH, 1)
            val nextPeriodDate: Date = calendar.getTime()
            // The pattern gives the full month name in the default locale, then the day without
            // zero padding and a four-digit year.
            val dateFormat = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
            val formattedDate = dateFormat.format(nextPeriodDate)

            // The message is picked by the enum's ordinal, not by name, so reordering Plan changes
            // which text appears. Ordinal 2 gets the cycle wording, and every other ordinal,
            // including 1, gets the same video-limit text.
            val message = when (tier.ordinal) {
                1 -> "You've reached your video limit.\n\nYour limit will reset on $formattedDate."
                2 -> "You've reached your unlimited plan limit for this cycle.\n\nYour limit will reset on $formattedDate."
                else -> "You've reached your video limit.\n\nYour limit will reset on $formattedDate."
            }

            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(modifier = Modifier.height(24.dp))

            // The target is 1.0 while ready and 0.8 otherwise, so the button rests at 80% size.
            // The low damping ratio makes it overshoot before it settles.
            val buttonScale by animateFloatAsState(
                targetValue = if (isButtonReady.value) 1.0f else 0.8f,
                animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
                label = "buttonScale",
            )
            // The scale modifier only changes drawing, so the button still takes its full width
            // and 56dp height in layout while it is shrunk.
            Button(
                onClick = onUpgrade,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .scale(buttonScale),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 8.dp,
                    pressedElevation = 12.dp,
                ),
            ) {
                Text("Upgrade")
            }
        }
    }
}
