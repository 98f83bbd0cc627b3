package app.renlevo.desktop.data

import app.renlevo.android.model.ServerConfig
import kotlinx.serialization.Serializable

/** A server the user saved to switch back to, with the credentials to sign in. */
@Serializable
data class SavedServer(
    val displayName: String,
    val username: String,
    val config: ServerConfig,
)
