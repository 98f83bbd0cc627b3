/*
 * Enumerates three queue modes; declaration order fixes each constant's ordinal value.
 */
package app.renlevo.android.model

enum class QueueMode { SCROBBLE, SHUFFLE, COLLECTION }
