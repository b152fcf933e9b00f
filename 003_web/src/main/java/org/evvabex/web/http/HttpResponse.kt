/*
 * Pairs an HTTP status code with an optional payload; ok builds a status-200 response.
 */
package org.evvabex.web.http

class HttpResponse<T>(val status:Int, val data:T?=null) {

    companion object{
        fun<T> ok(data:T? = null):HttpResponse<T> = HttpResponse(200, data)

    }

}
