package app.renlevo.desktop.scenes

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import app.renlevo.desktop.data.DataDirectories
import app.renlevo.desktop.data.RecordedPlay
import app.renlevo.desktop.system.Browser
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import org.jetbrains.skia.EncodedImageFormat

/**
 * One year of listening as the Year in Review slides show it: the top artist and track with their
 * plays ([topArtistLabel] and [topTrackLabel] are cover URLs behind them; null: none), the
 * listening time and how many different tracks and artists were played.
 */
data class YearInReviewData(
    val year: Int,
    val topArtistName: String?,
    val topArtistPlays: Int?,
    val topArtistLabel: String?,
    val topTrackName: String?,
    val topTrackArtist: String?,
    val topTrackPlays: Int?,
    val topTrackLabel: String?,
    val totalSeconds: Long,
    val uniqueTracks: Int,
    val uniqueArtists: Int,
) {
    companion object {
        /** The year [year] of [plays] in [zone]; a play without a length counts no time. */
        fun of(year: Int, plays: List<RecordedPlay>, zone: ZoneId = ZoneId.systemDefault()): YearInReviewData {
            val ofYear = plays.filter { Instant.ofEpochMilli(it.playedAtMs).atZone(zone).year == year }
            val topArtist = ofYear.mapNotNull { it.artist?.takeIf(String::isNotBlank) }.groupingBy { it }.eachCount().maxByOrNull { it.value }
            val topTrack = ofYear.groupingBy { it.title to it.artist }.eachCount().maxByOrNull { it.value }
            return YearInReviewData(
                year = year,
                topArtistName = topArtist?.key,
                topArtistPlays = topArtist?.value,
                topArtistLabel = null,
                topTrackName = topTrack?.key?.first,
                topTrackArtist = topTrack?.key?.second,
                topTrackPlays = topTrack?.value,
                topTrackLabel = null,
                totalSeconds = ofYear.sumOf { (it.durationSeconds ?: 0).toLong() },
                uniqueTracks = ofYear.map { it.title to it.artist }.distinct().size,
                uniqueArtists = ofYear.mapNotNull { it.artist?.takeIf(String::isNotBlank) }.distinct().size,
            )
        }
    }
}

/** What the share card shows of a year. */
data class YearStats(
    val year: Int,
    val topArtist: String?,
    val topTrack: String?,
    val listeningMinutes: Long,
    val trackCount: Int,
)

/**
 * Draws the share card of [data] in [color1] and [color2] into a 1080 × 1920 PNG in the data
 * folder's exports and gives its path; [shareExport] hands it out.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun buildExportPath(data: YearInReviewData, color1: Color, color2: Color): Path {
    val stats = YearStats(
        year = data.year,
        topArtist = data.topArtistName,
        topTrack = data.topTrackName?.let { name -> data.topTrackArtist?.let { "$name · $it" } ?: name },
        listeningMinutes = data.totalSeconds / 60,
        trackCount = data.uniqueTracks,
    )
    val scene = ImageComposeScene(width = 1080, height = 1920, density = Density(2f)) { ShareCard(stats, color1, color2) }
    val png = try {
        scene.render().encodeToData(EncodedImageFormat.PNG)?.bytes ?: error("the share card could not be encoded")
    } finally {
        scene.close()
    }
    val folder = Files.createDirectories(DataDirectories.dataDir().resolve("exports"))
    return Files.write(folder.resolve("RenleVo Year in Review ${data.year}.png"), png)
}

/**
 * Shares the card at [path]: a copy goes to the Downloads folder (the home folder when there is
 * none) and opens in the image viewer; gives the copy's path.
 */
fun shareExport(path: Path): Path {
    val home = File(System.getProperty("user.home"))
    val folder = File(home, "Downloads").takeIf { it.isDirectory } ?: home
    val copy = Files.copy(path, folder.toPath().resolve(path.fileName), StandardCopyOption.REPLACE_EXISTING)
    Browser.open(copy.toUri().toString())
    return copy
}
