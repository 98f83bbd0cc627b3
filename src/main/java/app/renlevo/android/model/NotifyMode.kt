package app.renlevo.android.model

/** The repeat setting under the name the cast queue and the media keys use. */
typealias NotifyMode = RepeatMode
