package app.galletro.mobile

import androidx.test.core.app.ApplicationProvider
import app.galletro.mobile.stub.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in backend on 127.0.0.1, points the app's server-URL setting at it and, when
 * [signedIn], signs the seeded account in, all before MainActivity starts (order this rule first).
 */
class BackendRule(private val signedIn: Boolean = true) : ExternalResource() {
    lateinit var backend: StubBackend
    lateinit var url: String
    val app: GalletroApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        backend = StubBackend()
        // start() returns the base URL the app must use. The setting is written before
        // onServerChanged() runs, so that call sees the new URL.
        url = backend.start()
        app.settings.setServerUrl(url)
        app.onServerChanged()
        // runBlocking holds the test thread until login finishes, so the session exists before the
        // activity rule launches MainActivity.
        if (signedIn) runBlocking { app.client.login(StubBackend.EMAIL, StubBackend.PASSWORD) }
    }

    override fun after() = backend.stop()
}
