/*
 * Maps any value, including null, to null.
 */
package app.renlevo.desktop.scenes

internal val NullMapper = { _: @ParameterName(name = "it") Any? -> null }
