/*
 * Lists three button style values: primary, secondary and destructive.
 */
package app.renlevo.desktop.scenes

enum class ButtonStyle { PRIMARY, SECONDARY, DESTRUCTIVE }
