/*
 * Defines a checked-style exception whose message is optional and defaults to null.
 */
package com.telsara.app.providers

class ErrorLoadingException(message: String? = null): Exception(message)
