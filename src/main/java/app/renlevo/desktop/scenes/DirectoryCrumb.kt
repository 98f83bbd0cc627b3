/*
 * A value type holding only a name, with equality and copy from the data class.
 */
package app.renlevo.desktop.scenes

internal data class DirectoryCrumb(val name: String)
