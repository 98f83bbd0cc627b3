/*
 * Defines a fixed set of three scrobble provider options, including NONE.
 */
package app.renlevo.desktop.scenes

enum class ScrobbleProvider { NONE, LAST_FM, LISTEN_BRAINZ }
