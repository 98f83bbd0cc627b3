/*
 * Holds a fixed, hand-written list of bundled components as plain records for an acknowledgements
 * view. all() builds a fresh list on each call, in the order the entries are written. Nothing here
 * reads the build itself, so names, licences and versions change only when these entries are
 * edited.
 */
package app.renlevo.desktop.scenes

/** One open-source component RenleVo ships with: its [name], home page, author, licence and version. */
data class AcknowledgementItem(
    val name: String,
    val url: String,
    val author: String,
    val license: String,
    val version: String,
)

/** The components the build takes in (pom.xml), for the Acknowledgements sheet. */
object AcknowledgementSource {
    /**
     * Each entry passes its five string fields by position in the order name, url, author,
     * license, version, so a swapped pair still compiles and shows up only on screen. The licence
     * is free text that is shown as written, not parsed; one entry names two licences joined by
     * "or".
     */
    fun all(): List<AcknowledgementItem> = listOf(
        AcknowledgementItem("Kotlin", "https://kotlinlang.org", "JetBrains s.r.o.", "Apache License 2.0", "2.3.21"),
        AcknowledgementItem("kotlinx.coroutines", "https://github.com/Kotlin/kotlinx.coroutines", "JetBrains s.r.o.", "Apache License 2.0", "1.10.2"),
        AcknowledgementItem("kotlinx.serialization", "https://github.com/Kotlin/kotlinx.serialization", "JetBrains s.r.o.", "Apache License 2.0", "1.9.0"),
        AcknowledgementItem("Compose Multiplatform", "https://www.jetbrains.com/compose-multiplatform/", "JetBrains s.r.o. and the Android Open Source Project", "Apache License 2.0", "1.10.0"),
        AcknowledgementItem("Material 3 for Compose", "https://developer.android.com/jetpack/compose", "The Android Open Source Project", "Apache License 2.0", "1.9.0"),
        AcknowledgementItem("Material Icons", "https://fonts.google.com/icons", "Google LLC", "Apache License 2.0", "1.7.3"),
        AcknowledgementItem("Skiko", "https://github.com/JetBrains/skiko", "JetBrains s.r.o.", "Apache License 2.0", "0.9.37.4"),
        AcknowledgementItem("OkHttp", "https://square.github.io/okhttp/", "Square, Inc.", "Apache License 2.0", "4.12.0"),
        AcknowledgementItem("Java Native Access", "https://github.com/java-native-access/jna", "The JNA authors", "Apache License 2.0 or LGPL 2.1", "5.17.0"),
        AcknowledgementItem("dbus-java", "https://github.com/hypfvieh/dbus-java", "David M. (hypfvieh) and contributors", "MIT License", "5.2.2"),
        AcknowledgementItem("Lanterna", "https://github.com/mabe02/lanterna", "Martin Berglund", "LGPL 3.0", "3.1.3"),
        AcknowledgementItem("jaudiotagger", "https://www.jthink.net/jaudiotagger/", "Paul Taylor and contributors", "LGPL 2.1", "3.0.1"),
        AcknowledgementItem("libVLC", "https://www.videolan.org/vlc/libvlc.html", "VideoLAN", "LGPL 2.1", "3.0"),
    )
}
