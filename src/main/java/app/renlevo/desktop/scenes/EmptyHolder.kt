package app.renlevo.desktop.scenes

/**
 * It has no members: its class only anchors resource lookups from the classpath root.
 */
internal object EmptyHolder
