/*
 * A selector that ignores its argument and always yields null.
 */
package app.renlevo.desktop.scenes

internal val NullKeyProvider = { _: @ParameterName(name = "it") Any? -> null }
