/*
 * Base class for GraphQL services that converts a single value or a list into a target class by
 * handing both to ModelMapperAdapter.map. The private reified overloads read the target type from
 * a type argument instead of taking a KClass.
 */
package org.evvabex.web.graphql

import org.evvabex.commons.ModelMapperAdapter
import org.evvabex.web.graphql.annotations.GraphQLService
import kotlin.reflect.KClass

abstract class AbstractGQLService : GraphQLService {
    public fun <I, O : Any> convert(data: List<I>?, type: KClass<O>): List<O> {
        return ModelMapperAdapter.map(data, type)
    }

    public fun <I, O : Any> convert(data: I, type: KClass<O>) =
        ModelMapperAdapter.map(data, type)

    private inline fun <reified O : Any, I> convert(data: I) =
        convert(data, O::class)

    private inline fun <reified O : Any, I> convert(data: List<I>): List<O> {
        return convert(data, O::class)
    }

    /**
     * Returns null for null input and calls the mapper only for non-null data.
     */
    public fun <I, O : Any> convertUnsafe(data: I?, type: KClass<O>): O? {
        if (data == null)
            return null
        return ModelMapperAdapter.map(data, type)
    }
}
