package app.renlevo.android.api

import java.io.IOException

/** Star/unstar a single item on the active Subsonic server. */
fun starToggler(serverProvider: () -> SubsonicClient?): suspend (FavoriteKind, String, Boolean) -> Unit =
    { kind, id, star ->
        val client = serverProvider() ?: throw IOException("No server is paired.")
        val starKind = kind.starKind
        if (star) client.star(id, starKind) else client.unstar(id, starKind)
    }
