/*
 * Result of IcyTitleParser: optional artist plus track text.
 */
package app.renlevo.android.model

data class IcyTitle(val artist: String?, val track: String)
