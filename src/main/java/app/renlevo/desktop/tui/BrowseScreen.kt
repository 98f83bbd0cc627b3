/*
 * Keeps a stack of list levels on top of a fixed library root; the last level is the one drawn and
 * the one keys act on. A key goes first to the search prompt while a query is being typed, then to
 * the level's cursor, and only then to the row actions: open a row into a new level, or play,
 * queue or download the songs it stands for. Every fetch runs through context.load, whose callback
 * pushes the new level, appends a page or uses the songs. Albums come in pages of PAGE rows, while
 * artists, playlists and search results come whole.
 */
package app.renlevo.desktop.tui

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumCategory
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.Track
import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType
import kotlinx.coroutines.launch

/**
 * Browse and play: the library's albums, artists and playlists, and search, as lists that open
 * into each other. Enter plays a song (and the list after it) or opens what is selected; `p`
 * plays it, `a` adds it to the queue, `d` downloads it.
 */
internal class BrowseScreen(private val context: ClientContext) : ClientScreen {

    /** A list entry: a [track], or something that [open]s into a list and stands for [tracks]. */
    private class Row(
        val label: String,
        val detail: String? = null,
        val track: Track? = null,
        val open: (suspend (SubsonicClient) -> Level)? = null,
        val tracks: (suspend (SubsonicClient) -> List<Track>)? = null,
        val startsSearch: Boolean = false,
    )

    /** One list; [more] loads the page of rows from an offset, while there are more. */
    private class Level(
        val title: String,
        val rows: MutableList<Row>,
        val more: (suspend (SubsonicClient, Int) -> List<Row>)? = null,
    ) {
        /**
         * Each level keeps its own cursor, so going back shows the selection that level had
         * before.
         */
        val cursor = ListCursor()
        /**
         * A level without more starts exhausted, so loadMoreIfNear never pages it.
         */
        var exhausted = more == null
        /**
         * Set while a page request is on its way, so further cursor moves don't ask for the same
         * offset again.
         */
        var loadingMore = false
    }

    /**
     * Back only pops while more than one level remains, so the root always stays at the bottom.
     */
    private val stack = mutableListOf(root())

    /** What is being loaded, for the line under the title. */
    private var loading: String? = null

    /** The search typed so far; null while not typing one. */
    private var query: String? = null

    /**
     * True from the moment '/' or the Search row sets query to an empty string until Enter or
     * Escape sets it back to null.
     */
    override val typing: Boolean get() = query != null

    private fun api(): SubsonicClient? = context.app.client

    /**
     * Read again on every call, so each load and each later page uses the folders selected at that
     * moment.
     */
    private fun folders(): List<String> = context.app.settingsStore.current.selectedLibraryIds

    /**
     * Albums opens into an empty level whose more lambda fetches alphabetical pages of PAGE albums
     * from an offset. Artists and Playlists fetch their whole list at once. Search has no open and
     * only starts the prompt.
     */
    private fun root() = Level(
        "Library",
        mutableListOf(
            Row("Albums", "A to Z", open = {
                Level("Albums", mutableListOf()) { api, offset ->
                    api.loadAlbumList(AlbumCategory.ALPHABETICAL_BY_NAME, PAGE, offset, folderIds = folders()).map(::albumRow)
                }
            }),
            Row("Artists", open = { api -> Level("Artists", api.listDistinctArtists(musicFolderIds = folders()).map(::artistRow).toMutableList()) }),
            Row("Playlists", open = { api -> Level("Playlists", api.getPlaylists2().map(::playlistRow).toMutableList()) }),
            Row("Search", "/", startsSearch = true),
        ),
    )

    /**
     * The detail joins artist and year with a middle dot and drops whichever is null. Opening the
     * row and its tracks lambda each call loadAlbumWithTracks, so queueing an album fetches it
     * even if it was opened before.
     */
    private fun albumRow(album: Album) = Row(
        album.name,
        listOfNotNull(album.artist, album.year?.toString()).joinToString(" · "),
        open = { api -> api.loadAlbumWithTracks(album.id).let { (a, tracks) -> Level(a.name, tracks.map(::trackRow).toMutableList()) } },
        tracks = { api -> api.loadAlbumWithTracks(album.id).second },
    )

    /**
     * The tracks lambda fetches the artist's albums and then each album's songs in turn, so
     * queueing an artist with 5 albums makes 6 requests.
     */
    private fun artistRow(artist: Artist) = Row(
        artist.name,
        artist.albumCount?.let { if (it == 1) "1 album" else "$it albums" },
        open = { api -> Level(artist.name, api.getArtistDetail(artist.id, folders()).second.map(::albumRow).toMutableList()) },
        tracks = { api -> api.getArtistDetail(artist.id, folders()).second.flatMap { api.loadAlbumWithTracks(it.id).second } },
    )

    private fun playlistRow(playlist: Playlist) = Row(
        playlist.name,
        playlist.songCount?.let { if (it == 1) "1 song" else "$it songs" },
        open = { api -> Level(playlist.name, api.getPlaylistWithTracks(playlist.id).second.map(::trackRow).toMutableList()) },
        tracks = { api -> api.getPlaylistWithTracks(playlist.id).second },
    )

    /**
     * "%2d" pads the track number to two columns, so 7 becomes " 7" and lines up with 12. The
     * duration is multiplied by 1000 before it goes to clock.
     */
    private fun trackRow(track: Track) = Row(
        listOfNotNull(track.trackNumber?.let { "%2d".format(it) }, track.title).joinToString("  "),
        listOfNotNull(track.artist, track.duration?.let { TerminalClient.clock(it * 1000L) }).joinToString(" · "),
        track = track,
    )

    override fun handleKey(key: KeyStroke): Boolean {
        // While typing, the listed key types are consumed here; any other key type returns false
        // and so is left to the caller.
        query?.let { typed ->
            when (key.keyType) {
                KeyType.Escape -> query = null
                KeyType.Backspace -> query = typed.dropLast(1)
                KeyType.Enter -> {
                    query = null
                    // A blank query closes the prompt without a search; otherwise the text is
                    // searched with its outer spaces trimmed.
                    if (typed.isNotBlank()) search(typed.trim())
                }
                // A character typed with Ctrl held is consumed but not added to the query.
                KeyType.Character -> if (!key.isCtrlDown) query = typed + key.character
                else -> return false
            }
            return true
        }
        val level = stack.last()
        // Cursor keys win over the row actions, and after any move the level may fetch its next
        // page.
        if (level.cursor.handleKey(key, level.rows.size)) {
            loadMoreIfNear(level)
            return true
        }
        // row is null on an empty level, so the row actions do nothing there but still consume
        // their key.
        val row = level.rows.getOrNull(level.cursor.selected)
        when {
            key.keyType == KeyType.Enter -> row?.let { activate(level, it) }
            // Right only opens rows, so on a song it does nothing, while Enter plays it.
            key.keyType == KeyType.ArrowRight -> row?.takeIf { it.open != null }?.let { activate(level, it) }
            key.keyType in setOf(KeyType.Backspace, KeyType.Escape, KeyType.ArrowLeft) -> if (stack.size > 1) stack.removeAt(stack.size - 1)
            // '/' starts an empty query from any level, not only from the root.
            key.character == '/' -> query = ""
            // p plays the row's songs from the first one.
            key.character == 'p' -> row?.let { withTracks(level, it) { tracks -> play(tracks, 0) } }
            key.character == 'a' -> row?.let {
                withTracks(level, it) { tracks ->
                    context.app.playback.appendToQueue(tracks)
                    context.status(songs(tracks.size) + " added to the queue", StatusKind.ORDINARY)
                }
            }
            key.character == 'd' -> row?.let { withTracks(level, it, ::download) }
            else -> return false
        }
        return true
    }

    /**
     * Without a client nothing happens at all, not even for the Search row, because the return
     * comes before any case is checked.
     */
    private fun activate(level: Level, row: Row) {
        val api = api() ?: return
        when {
            row.startsSearch -> query = ""
            row.track != null -> {
                // A song plays with all songs of its level as the queue. Choosing the third song
                // of an album queues the whole album and starts at index 2.
                val tracks = level.rows.mapNotNull { it.track }
                play(tracks, tracks.indexOf(row.track))
            }
            row.open != null -> {
                // The label stays in the note under the title until the callback clears it.
                loading = row.label
                context.load(row.label, { row.open.invoke(api) }) { next ->
                    loading = null
                    stack.add(next)
                    // A fresh Albums level has 0 rows and selection 0; 0 is not below 0 - 5, so
                    // its first page is requested right away.
                    loadMoreIfNear(next)
                }
            }
        }
    }

    private fun search(text: String) {
        val api = api() ?: return
        loading = "Search: $text"
        // Up to 20 artists, 20 albums and 50 songs from the selected folders, shown as one list in
        // that order.
        context.load("the search", { api.search(text, artistCount = 20, albumCount = 20, songCount = 50, folderIds = folders()) }) { found ->
            loading = null
            val rows = found.artists.map(::artistRow) + found.albums.map(::albumRow) + found.tracks.map(::trackRow)
            stack.add(Level("Search: $text", rows.toMutableList()))
        }
    }

    /** Loads the next page of [level] when the selection is near the end of what is loaded. */
    private fun loadMoreIfNear(level: Level) {
        val more = level.more ?: return
        val api = api() ?: return
        // With 100 rows loaded, a selection of 95 or more asks for the next page and 94 does not.
        if (level.exhausted || level.loadingMore || level.cursor.selected < level.rows.size - 5) return
        level.loadingMore = true
        // The offset is the number of rows already loaded, so a second page starts at 100.
        context.load(level.title, { more(api, level.rows.size) }) { page ->
            level.loadingMore = false
            level.rows.addAll(page)
            // A page shorter than PAGE marks the end. A full last page leads to one more request,
            // which comes back empty and then marks it.
            if (page.size < PAGE) level.exhausted = true
        }
    }

    /** Hands the songs [row] stands for to [use]: itself, or those of its album, playlist or artist. */
    private fun withTracks(level: Level, row: Row, use: (List<Track>) -> Unit) {
        // A song row hands over itself at once, without a load.
        row.track?.let { return use(listOf(it)) }
        val load = row.tracks ?: return
        val api = api() ?: return
        // An empty result is dropped without a status, so nothing plays, queues or downloads.
        context.load(row.label, { load(api) }) { tracks -> if (tracks.isNotEmpty()) use(tracks) }
    }

    private fun play(tracks: List<Track>, index: Int) {
        if (tracks.isEmpty()) return
        // A negative index is raised to 0, so a track that indexOf doesn't find plays the list
        // from its start.
        context.app.playback.startQueue(tracks, index.coerceAtLeast(0))
        context.status("Playing ${tracks[index.coerceAtLeast(0)].title}", StatusKind.ORDINARY)
    }

    private fun download(tracks: List<Track>) {
        context.status("Downloading ${songs(tracks.size)}", StatusKind.ORDINARY)
        context.scope.launch {
            val done = context.app.downloads().downloadTracks(tracks)
            // Fewer downloaded than asked for shows the result as trouble, for example "Downloaded
            // 8 of 10 songs".
            context.status("Downloaded $done of ${songs(tracks.size)}", if (done < tracks.size) StatusKind.TROUBLE else StatusKind.ORDINARY)
        }
    }

    /**
     * The first row is a breadcrumb of every level title, cut to fit. While typing, the prompt
     * takes the place of the list, and the returned position puts the terminal cursor after the
     * typed text.
     */
    override fun draw(screen: Screen, top: Int, height: Int): TerminalPosition? {
        val palette = screen.theme().palette()
        val separator = if (screen.theme().ascii) " > " else " › "
        screen.drawText(2, top, screen.fitText(stack.joinToString(separator) { it.title }, screen.width - 4), palette.highlight, bold = true)
        val typed = query
        if (typed != null) {
            val line = "Search: $typed"
            screen.drawText(2, top + 1, line, palette.title)
            return TerminalPosition(2 + screen.textWidth(line), top + 1)
        }
        val level = stack.last()
        // The checks run in order: "Not signed in" comes before "Loading", and "Loading" before
        // "Nothing here".
        val note = when {
            api() == null -> "Not signed in."
            loading != null -> "Loading $loading…"
            // A level that is waiting for its first page is not called empty.
            level.rows.isEmpty() && !level.loadingMore -> "Nothing here."
            else -> null
        }
        note?.let { screen.drawText(2, top + 1, it, palette.muted) }
        level.cursor.draw(screen, 1, top + 2, screen.width - 2, height - 2, level.rows.size) { i ->
            level.rows[i].let { it.label to it.detail }
        }
        return null
    }

    override fun hints(): List<Pair<String, String>> =
        if (query != null) {
            listOf("Enter" to "search", "Esc" to "cancel")
        } else {
            listOf("Enter" to "open/play", "Bksp" to "back", "p" to "play", "a" to "queue", "d" to "download", "/" to "search")
        }

    private companion object {
        /** Albums loaded per page. */
        const val PAGE = 100

        /**
         * Picks the singular for exactly one, so 1 gives "1 song" and 3 gives "3 songs".
         */
        fun songs(count: Int) = if (count == 1) "1 song" else "$count songs"
    }
}
