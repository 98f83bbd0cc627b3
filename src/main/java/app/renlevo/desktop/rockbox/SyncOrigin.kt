package app.renlevo.desktop.rockbox

// Where the music on a player came from, for the warning before a sync replaces it.
object SyncOrigin {
    object OriginDescriber {
        /**
         * The server [config]'s player was synced from, named by [option] or its host; null when
         * it was synced from the server at [serverUrl] as [username] (or under one of
         * [allowedPrefixes]), or nothing was recorded.
         */
        fun describe(
            config: RockboxSyncConfig,
            serverUrl: String?,
            username: String?,
            allowedPrefixes: Collection<String>,
            option: ServerIdentity.ConfigOption?,
        ): String? {
            RockboxSyncHelper.mismatchReason(config, serverUrl, username, allowedPrefixes.toList()) ?: return null
            return option?.label ?: RockboxSyncHelper.hostOf(config.serverURL) ?: config.serverURL
        }
    }
}
