/*
 * Carries an HTTP status code alongside a failure message, as an IOException.
 */
package com.valdavex.sales

import java.io.IOException

class ApiFailure(val code: Int, override val message: String) : IOException(message)
