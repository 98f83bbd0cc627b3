/*
 * Holds a fixed, in-memory catalog of the developer's other apps as DesktopDeveloperApp values and
 * hands out an ordered list through appsFor. The catalog is built from three private pieces: two
 * standalone apps, a separate Linux build entry, and the RenleVo builds for Apple and Android.
 * appsFor reads the os.name system property by default. When that name contains "windows" in any
 * letter case, it puts the Linux entry between the two groups; otherwise it returns the
 * precomputed allApps, which leaves the Linux entry out. Nothing changes after initialization, so
 * repeated calls with the same OS name give lists with equal content in the same order.
 */
package app.renlevo.desktop.scenes

/**
 * The developer's other apps, one source of truth for every surface that shows them.
 */
object AppCatalog {
    /**
     * These two entries open every list appsFor returns, in this order. The price strings mix
     * "$6.99" and "\$6.99". In Kotlin a dollar sign followed by a digit is not a string template,
     * so both forms produce the same literal text, and either may be used when editing. A dollar
     * sign followed by a letter or brace would start a template and must be escaped.
     */
    private val apps: List<DesktopDeveloperApp> = listOf(
        DesktopDeveloperApp(
            name = "NaviFin",
            tagline = "The native Apple client for Jellyfin.",
            iconResource = "navifin-icon.png",
            paragraphs = listOf(
                "NaviFin is a premium, native Jellyfin client built in Swift and SwiftUI for every Apple device. It connects to your own Jellyfin server and plays your whole library: movies, TV shows, music and Live TV, in an interface that feels at home on each platform.",
                "Under the hood it runs a hybrid AVPlayer + VLC engine, so it plays virtually anything you throw at it, including the formats other clients choke on. It downloads subtitles automatically, gives you full manual control over audio and subtitle tracks, and remembers where you left off across all your devices.",
                "It is built with the same philosophy as RenleVo: native, fast, private, and yours. It talks only to the server you sign into.",
            ),
            highlights = listOf(
                "Native on Apple TV, Mac, iPad and iPhone, one Universal Purchase",
                "Hybrid AVPlayer + VLC engine plays virtually any format",
                "Movies, TV, music and Live TV from your own Jellyfin server",
                "Automatic subtitle download, with full manual track control",
                "Resume across devices, with a premium, focus-friendly player",
            ),
            platforms = "Apple TV, Mac, iPad, iPhone",
            price = "$6.99 one-time, no subscription",
            ctaTitle = "Get it on the App Store",
            url = "https://apps.apple.com/app/navifin/id0000000000",
        ),
        DesktopDeveloperApp(
            name = "Feltime",
            tagline = "A calm visual timer for ADHD and time blindness.",
            iconResource = "feltime-icon.png",
            paragraphs = listOf(
                "Feltime is a calm, beautiful timer made for ADHD and time blindness. Instead of a number counting down to one jarring alarm, you set a length and watch time physically drain away as a slow, gentle shape, so you can feel time passing at a glance.",
                "It has three modes (Focus, Awareness and Ambient), 24 visual styles and 20 colour palettes, gentle interval and end chimes, statistics and achievements, premium sounds and haptics, and custom end-of-focus messages.",
                "There is a Live Activity, Dynamic Island and Home Screen widget, plus a full Apple Watch app. And it is 100% on-device: no account, no network, no analytics.",
            ),
            highlights = listOf(
                "Watch time drain as a slow, beautiful shape, not a number",
                "Three modes: Focus, Awareness, Ambient",
                "24 visual styles, 20 palettes, gentle interval + end chimes",
                "Live Activity, Dynamic Island, Home Screen widget, Apple Watch app",
                "100% on-device: no account, no network, no analytics",
            ),
            platforms = "iPhone, Apple Watch",
            price = "Free, with a one-time \$6.99 unlock",
            ctaTitle = "Get it on the App Store",
            url = "https://apps.apple.com/us/app/feltime/id0000000000",
        ),
    )

    /**
     * Kept out of allApps. appsFor adds it only when the OS name contains "windows", between apps
     * and renlevoApps. Its icon resource is shared with the entries in renlevoApps.
     */
    private val linuxApp: DesktopDeveloperApp = DesktopDeveloperApp(
        name = "RenleVo for Linux",
        tagline = "The same RenleVo, on your Linux desktop.",
        iconResource = "renlevo-crossplatform-icon.png",
        paragraphs = listOf(
            "RenleVo for Linux is a real desktop application, written in Kotlin with Compose Multiplatform. It is not a web page in a window and it is not Electron. It draws its own window, remembers where you put it, and answers your keyboard's play and skip keys over MPRIS.",
            "It plays the same library from the same server, downloads for offline, shows time-synced lyrics, and has a 10-band equalizer and a pin-on-top Mini Player. It is built for a server sitting behind a reverse proxy, mTLS or Tailscale, not just a plainly exposed one.",
            "It can also sync your library to a Rockbox iPod, which is a paid add-on on the Mac and free here. The whole app is free, and ships as a single AppImage for x86_64 and ARM64, so it runs on a Raspberry Pi and on Asahi too.",
        ),
        highlights = listOf(
            "A native desktop app in Kotlin and Compose, not Electron",
            "Time-synced lyrics, a 10-band equalizer and a pin-on-top Mini Player",
            "Offline downloads, MPRIS media keys and directory browsing",
            "NaviSyncRock sync to a Rockbox iPod, free on Linux",
            "One self-contained AppImage for x86_64 and ARM64",
        ),
        platforms = "Linux x86_64 and ARM64",
        price = "Free, in open beta",
        ctaTitle = "See RenleVo for Linux",
        url = "https://music-player.example/linux",
    )

    /**
     * The RenleVo builds for other platforms. They always come last in the result of appsFor.
     */
    private val renlevoApps: List<DesktopDeveloperApp> = listOf(
        DesktopDeveloperApp(
            name = "RenleVo for Apple",
            tagline = "The same RenleVo, native on every Apple device.",
            iconResource = "renlevo-crossplatform-icon.png",
            paragraphs = listOf(
                "RenleVo for Apple is built in SwiftUI for each device, not a wrapped web view. It runs on iPhone, iPad, Mac, Apple TV and Apple Watch, plus CarPlay, and plays your library from your own Navidrome, Airsonic-Advanced, Gonic or OpenSubsonic server.",
                "It has time-synced lyrics, internet radio, offline pinning and a 10-band equalizer. On the Mac a Mini Player pins on top of any window, and in the car CarPlay voice search understands all 12 app languages.",
                "One \$5.99 Universal Purchase covers all five platforms, with no subscription. It has no backend, no analytics and no tracking, and talks only to the server you run.",
            ),
            highlights = listOf(
                "Native on iPhone, iPad, Mac, Apple TV and Apple Watch, plus CarPlay",
                "Time-synced lyrics, internet radio and a 10-band equalizer",
                "Offline pinning: the library browses offline, not just plays",
                "CarPlay voice search in 12 languages, against your own library",
                "No backend, no analytics, no tracking",
            ),
            platforms = "iPhone, iPad, Mac, Apple TV, Apple Watch, CarPlay",
            price = "\$5.99 one-time, no subscription",
            ctaTitle = "Get it on the App Store",
            url = "https://apps.apple.com/app/renlevo/id0000000000",
        ),
        DesktopDeveloperApp(
            name = "RenleVo for Android",
            tagline = "The same RenleVo, written natively for Android.",
            iconResource = "renlevo-crossplatform-icon.png",
            paragraphs = listOf(
                "RenleVo for Android is finished and running as a closed beta. It is written natively, not a web page in a shell, and it carries the same library, the same offline downloads and the same word by word lyrics you already know.",
                "The phone comes first, with the watch, the television and the car behind it.",
                "The same rule applies there as everywhere else: your music, your server, nothing phoning home. No release date has been announced yet, and the beta is open to anyone who asks.",
            ),
            highlights = listOf(
                "Written natively, not a web page in a shell",
                "The same library, offline downloads and word by word lyrics",
                "The phone first, with the watch, the television and the car behind it",
                "Your music, your server, nothing phoning home",
                "A closed beta, open to anyone who asks",
            ),
            platforms = "Phone, watch, television and car",
            price = "Closed beta, testers wanted",
            ctaTitle = "Join the closed beta",
            url = "https://music-player.example/beta",
        ),
    )

    /**
     * This list is built once, when the object initializes after both lists above it, and every
     * non-Windows call to appsFor returns this same instance. It has four entries: NaviFin,
     * Feltime, RenleVo for Apple and RenleVo for Android. For example, appsFor("Linux"),
     * appsFor("Mac OS X") and appsFor(null) all land here, because null is treated as an empty
     * name that contains no "windows". By contrast, appsFor("Windows 11") concatenates a fresh
     * five-entry list on each call, with RenleVo for Linux third.
     */
    private val allApps: List<DesktopDeveloperApp> = apps + renlevoApps

    /** On Windows the Linux build is listed as well. */
    fun appsFor(osName: String? = System.getProperty("os.name")): List<DesktopDeveloperApp> =
        if ((osName ?: "").contains("windows", ignoreCase = true)) apps + linuxApp + renlevoApps else allApps
}
