/*
 * Three plain enum constants: QUEUE, PLAY_NEXT and PLAYLIST; no behaviour attached.
 */
package app.renlevo.desktop.scenes

enum class QueueMode { QUEUE, PLAY_NEXT, PLAYLIST }
