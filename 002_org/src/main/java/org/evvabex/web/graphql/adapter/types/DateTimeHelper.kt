/*
 * Declares the object DateTimeHelper, which has no members.
 */
package org.evvabex.web.graphql.adapter.types

object DateTimeHelper {
}
