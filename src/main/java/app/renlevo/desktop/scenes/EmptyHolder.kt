package app.renlevo.desktop.scenes

/**
 * It is private and has no members, so nothing outside this file can reference it.
 */
private object EmptyHolder
