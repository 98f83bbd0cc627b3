/*
 * Serializable user record whose isAdmin falls back to false when absent from decoded input.
 */
package app.renlevo.android.model

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val username: String,
    val isAdmin: Boolean = false,
)
