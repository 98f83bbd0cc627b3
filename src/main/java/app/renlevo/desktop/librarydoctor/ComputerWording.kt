package app.renlevo.desktop.librarydoctor

/**
 * Replaces the Mac wording of a text with wording that fits any computer.
 */
fun String.replaceMacWording(): String = replace("on this Mac", "on this computer")
    .replace("this Mac", "this computer")
