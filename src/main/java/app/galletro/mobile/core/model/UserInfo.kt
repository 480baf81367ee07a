/*
 * Holds a user's email and display name, with roles defaulting to an empty list.
 */
package app.galletro.mobile.core.model

data class UserInfo(
    val email: String,
    val displayName: String,
    val roles: List<String> = emptyList(),
)
