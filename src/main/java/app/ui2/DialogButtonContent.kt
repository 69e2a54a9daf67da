/*
 * Supplies the row content of dialog buttons as reusable function objects. Each of four shared
 * instances carries a variant number. Invoking one with a RowScope, Composer and change mask runs
 * Content, which picks the label layout from that number. Variants 0 and 3 draw a bold titleMedium
 * label, an 8 dp gap and a symbol, centred in a Row, while 1 and 2 draw a plain text label.
 */
package app.ui2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The variant is fixed at construction; any value other than 0, 1 or 2 falls to the Continue
 * layout, so 3 and unknown numbers render the same.
 */
class DialogButtonContent(private val variant: Int) : (RowScope, Composer, Int) -> Unit {
    // Lets the shared instances serve as ComposableLambdaImpl blocks for a button's row content
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (@Composable { Content(scope) } as (Composer, Int) -> Unit)(composer, changed)

    @Composable
    fun Content(scope: RowScope) {
        // The scope is never read here; the nested Row centres the label and symbol of variants 0
        // and 3 on its own.
        when (variant) {
            0 -> {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Got it",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("\uD83D\uDC4D", style = MaterialTheme.typography.titleMedium)
                }
            }
            1 -> {
                Text("Try Again")
            }
            2 -> {
                Text("Cancel")
            }
            else -> {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Continue",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("✨", style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }

    companion object {
        // Pre-created lambda instances for dialog buttons
        // (fields for SubscriptionDialogLambdas, GotItButtonLambda and ContinueButtonLambda)
        @JvmField
        val gotItButton = DialogButtonContent(0)
        @JvmField
        val tryAgainButton = DialogButtonContent(1)
        @JvmField
        val cancelButton = DialogButtonContent(2)
        @JvmField
        val continueButton = DialogButtonContent(3)
    }
}
