/*
 * Carries the HTTP status code alongside the server's error message.
 */
package online.welvinia.android.api

class ApiException(val code: Int, message: String) : Exception(message)
