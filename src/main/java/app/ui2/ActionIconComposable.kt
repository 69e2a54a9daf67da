/*
 * Draws one 32 dp icon button whose click runs the caller's content lambda, and only the icon and
 * its accessibility label vary. Index 0 shows a lock labelled "How it works". Every other index,
 * negative ones included, shows a play arrow labelled "Proceed".
 */
package app.ui2

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Button that runs [content] when clicked; its inner content depends on [index].
 */
@Composable
fun ActionIconComposable(index: Int, content: () -> Unit) {
    // Both branches pass the same lambda to onClick, so the index changes only what is drawn.
    when (index) {
        0 -> {
            IconButton(onClick = content) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription =
                        "How it works",
                    modifier = Modifier.size(32.dp),
                )
            }
        }

        else -> {
            IconButton(onClick = content) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription =
                        "Proceed",
                    modifier = Modifier.size(32.dp),
                )
            }
        }
    }
}
