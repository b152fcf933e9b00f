/*
 * Declares an empty class with no members or behaviour of its own.
 */
package org.evvabex.web.rest

class GraphQLAPI
