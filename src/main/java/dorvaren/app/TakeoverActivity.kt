package dorvaren.app

import F2.z_2
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import j.i_2
import j.j_2
import dorvaren.app.config.ConfigRepository
import kotlinx.coroutines.launch
import p5.b_2

class TakeoverActivity : j_2(), b_2 {

    @Volatile
    var componentManager: n5.b_2? = null
    val lock = Any()
    var injected = false

    lateinit var configRepository: ConfigRepository

    lateinit var rootView: View
    lateinit var cardView: MaterialCardView
    lateinit var titleView: TextView
    lateinit var messageView: TextView
    lateinit var primaryButton: MaterialButton
    lateinit var secondaryButton: MaterialButton
    lateinit var footerView: TextView
    lateinit var logoView: ImageView

    init {
        addOnContextAvailableListener(i_2(this, 4))
    }

    /**
     * The volatile read skips the lock once the reference is set, and the second check under the
     * lock stops two threads from each creating one.
     */
    override fun b(): Any {
        if (componentManager == null) {
            synchronized(lock) {
                if (componentManager == null) {
                    componentManager = n5.b_2(this)
                }
            }
        }
        return componentManager!!.b()
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = z_2.O0(this, super.defaultViewModelProviderFactory)

    internal fun openNextScreen() {
        // The premium flag chooses the next screen: WelcomeActivity when set, MainActivity
        // otherwise.
        val intent = if (configRepository.isPremiumFeatureTwo) {
            Intent(this, WelcomeActivity::class.java)
        } else {
            Intent(this, MainActivity::class.java)
        }
        // CLEAR_TASK only takes effect together with NEW_TASK. Together they empty the task, so
        // Back cannot return here, and finish() ends this activity as well.
        intent.flags = (android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_TASK).toInt()
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        // Back runs inside lifecycleScope, so it is dropped once the activity is destroyed.
        lifecycleScope.launch { super.onBackPressed() }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(2131558431)

        rootView = findViewById(2131362347)
        cardView = findViewById(2131361965)
        titleView = findViewById(2131362505)
        messageView = findViewById(2131362220)
        primaryButton = findViewById(2131361840)
        secondaryButton = findViewById(2131361963)
        footerView = findViewById(2131362417)
        logoView = findViewById(2131361889)

        lifecycleScope.launch {
            primaryButton.setOnClickListener { openNextScreen() }
            secondaryButton.setOnClickListener { openNextScreen() }
        }
    }
}
