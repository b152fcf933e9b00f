package org.evvabex.commons

import kotlin.reflect.KClass
import org.modelmapper.ModelMapper

object ModelMapperAdapter {

    /**
     * One ModelMapper for every call, with its default configuration.
     */
    private val mapper = ModelMapper()

    fun <I, O : Any> map(data: I, type: KClass<O>): O = mapper.map(data, type.java)

    /**
     * Maps each element; a null list gives an empty one.
     */
    fun <I, O : Any> map(data: List<I>?, type: KClass<O>): List<O> = data.orEmpty().map { map(it, type) }
}
