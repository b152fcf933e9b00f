/*
 * Throwable carrying an HTTP status code; the optional reason also serves as its exception
 * message.
 */
package org.evvabex.web.http

class HttpError(val status:Int, val reason:String? = null): Throwable(reason) {

    /**
     * Factories for the 401, 403, 404 and 406 statuses, each with an optional message.
     */
    companion object{
        fun unauthorized(message:String?=null) = HttpError(401, message)
        fun forbidden(message:String?=null) = HttpError(403, message)
        fun notFound(message:String?=null) = HttpError(404, message)
        fun notAcceptable(message: String?=null) = HttpError(406, message)
    }

}
