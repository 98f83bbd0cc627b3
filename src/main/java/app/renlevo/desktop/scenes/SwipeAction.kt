/*
 * Enumerates two action kinds, SWIPE and CHANGE, with no data.
 */
package app.renlevo.desktop.scenes

enum class SwipeAction { SWIPE, CHANGE }
