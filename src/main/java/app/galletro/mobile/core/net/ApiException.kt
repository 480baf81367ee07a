package app.galletro.mobile.core.net

/** An HTTP error from the Galletro backend, carrying its status code and a message. */
class ApiException(val code: Int, override val message: String) : Exception(message)
