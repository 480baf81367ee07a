package app.galletro.mobile

import android.app.Application
import app.galletro.mobile.core.net.ApiException
import app.galletro.mobile.core.net.GalletroClient
import app.galletro.mobile.core.update.UpdateManager
import app.galletro.mobile.phone.PhoneIntelligence
import app.galletro.mobile.ui.common.FeatureCatalog
import app.galletro.mobile.ui.theme.ThemeState

/** The application: one client, settings store and service of each kind for every screen. */
class GalletroApp : Application() {
    lateinit var settings: AppSettings
        private set
    lateinit var client: GalletroClient
        private set
    lateinit var features: FeatureCatalog
        private set
    lateinit var phone: PhoneIntelligence
        private set
    lateinit var updates: UpdateManager
        private set

    val auth = Auth()

    /** What the server card shows: the node, the provider of this device and the session state. */
    val connection: Connection
        get() = Connection(
            url = client.baseUrl.ifBlank { null },
            provider = "android",
            status = if (client.hasSession()) ConnectionStatus.CONNECTED else ConnectionStatus.SIGNED_OUT,
        )

    override fun onCreate() {
        super.onCreate()
        ThemeState.load(this)
        settings = AppSettings(this)
        client = GalletroClient(this, settings.serverUrl)
        features = FeatureCatalog(client)
        phone = PhoneIntelligence(this)
        updates = UpdateManager(this, client)
    }

    /** Points the client at the server URL stored in settings. */
    fun onServerChanged() {
        client.baseUrl = settings.serverUrl
    }

    /** Signs out and clears this device's stored session, so the app returns to login. */
    suspend fun unpair() {
        client.logout()
    }

    inner class Auth {
        /** Signs in; a failure carries the server's message. */
        suspend fun login(email: String, password: String): Result<Unit> = try {
            client.login(email, password)
            Result.success(Unit)
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(Exception("تعذّر الاتصال بالخادم", e))
        }
    }
}

data class Connection(val url: String?, val provider: String, val status: ConnectionStatus)

enum class ConnectionStatus { CONNECTED, SIGNED_OUT }
