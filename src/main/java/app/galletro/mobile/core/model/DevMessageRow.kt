/*
 * Holds one message row; toDev is true only when direction equals "to_dev" exactly, case included.
 */
package app.galletro.mobile.core.model

data class DevMessageRow(
    val id: String,
    val direction: String,
    val body: String,
    val responder: String,
    val mine: Boolean,
    val createdAt: String?,
) { val toDev: Boolean get() = direction == "to_dev" }
