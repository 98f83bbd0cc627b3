/*
 * Three section kinds, whose enum order gives ordinals 0, 1 and 2.
 */
package app.renlevo.desktop.scenes

internal enum class SectionKind { ROOT, MUSIC_FOLDER, DIRECTORY }
