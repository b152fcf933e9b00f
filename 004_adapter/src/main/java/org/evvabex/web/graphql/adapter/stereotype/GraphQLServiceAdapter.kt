package org.evvabex.web.graphql.adapter.stereotype

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target
import org.springframework.stereotype.Service
import org.springframework.validation.annotation.Validated

/**
 * Marks a class as a validated Spring service; prefix defaults to empty.
 */
@Service
@Validated
@MustBeDocumented
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class GraphQLServiceAdapter(val prefix: String = "")
