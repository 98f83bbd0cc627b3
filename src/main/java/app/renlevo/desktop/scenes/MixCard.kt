/*
 * Holds a mix's identifier and the two text lines shown for it.
 */
package app.renlevo.desktop.scenes

internal data class MixCard(val id: String, val title: String, val subtitle: String)
