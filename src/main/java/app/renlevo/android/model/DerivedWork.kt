/*
 * Pairs a work name with a movement name; movementNumber may be null.
 */
package app.renlevo.android.model

data class DerivedWork(
    val workName: String,
    val movementName: String,
    val movementNumber: Int?
)
