/*
 * Error whose message puts a fixed code before the resource text.
 */
package org.evvabex.web.errors

class ResourceNotFoundError(resource: String) : Error("RNFE001: $resource")
