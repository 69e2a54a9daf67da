package app.ui2

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontWeight

/**
 * Title shown when the user's subscription is unavailable.
 */
@Composable
fun SubscriptionUnavailableContent() {
    // Draws only the bold title; no body text or buttons are drawn here.
    Text(
        "Subscription Unavailable",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineSmall,
    )
}

/** The title as a ComposableLambdaImpl block, for the dialog singletons (SubscriptionDialogLambdas). */
object SubscriptionUnavailableContent : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = (@Composable { SubscriptionUnavailableContent() } as (Composer, Int) -> Unit)(composer, changed)
}
