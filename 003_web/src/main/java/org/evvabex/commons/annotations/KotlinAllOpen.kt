package org.evvabex.commons.annotations

/**
 * Marks types whose implementations the Kotlin all-open compiler plugin opens, so Spring can proxy
 * them and the GraphQL generator accepts their methods.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class KotlinAllOpen
