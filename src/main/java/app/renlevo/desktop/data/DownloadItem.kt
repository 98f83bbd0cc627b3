package app.renlevo.desktop.data

/** A batch waiting behind the running download session, shown under "Up next". */
data class DownloadItem(
    val id: String,
    val title: String,
    val coverArtId: String?,
    val trackCount: Int,
)
