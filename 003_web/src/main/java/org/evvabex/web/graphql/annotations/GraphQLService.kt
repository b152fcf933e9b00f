package org.evvabex.web.graphql.annotations

import org.evvabex.commons.annotations.KotlinAllOpen

/**
 * Marker interface for GraphQL services
 */
@KotlinAllOpen
interface GraphQLService
