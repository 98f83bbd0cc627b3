/*
 * Holds the id property reference of HeaderEntry; invoking it reads an entry's id.
 */
package app.renlevo.desktop

internal object IdProperty2 {
  val instance = PairingFormState.HeaderEntry::id
}
