/*
 * Gives each test that uses it a freshly started Backend, whose base URL the system property
 * exposes until after() stops the Backend and clears the property.
 */
package dorvaren.app

import backend.Backend
import org.junit.rules.ExternalResource

/**
 * Starts the backend stand-in on 127.0.0.1 for a test class and points the app at it through the
 * dorvaren.baseUrl setting, which the app reads when its graph is built.
 */
class BackendRule : ExternalResource() {
    /**
     * Assigned in before(), so reading it earlier throws.
     */
    lateinit var backend: Backend

    public override fun before() {
        backend = Backend(Backend.DEFAULT_CONFIG)
        System.setProperty("dorvaren.baseUrl", backend.baseUrl())
    }

    public override fun after() {
        backend.stop()
        System.clearProperty("dorvaren.baseUrl")
    }
}
