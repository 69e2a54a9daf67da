package app

import io.sentry.android.core.SentryLogcatAdapter

/** Sentry's logcat adapter under the minified name and members the copied code calls. */
internal object E_2 {
    fun d(tag: String, message: String) = SentryLogcatAdapter.e(tag, message)
    fun r(tag: String, message: String) = SentryLogcatAdapter.w(tag, message)
}
