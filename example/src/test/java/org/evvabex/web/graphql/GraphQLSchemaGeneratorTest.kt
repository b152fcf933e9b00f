package org.evvabex.web.graphql

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonProperty.Access.READ_ONLY
import com.fasterxml.jackson.annotation.JsonProperty.Access.WRITE_ONLY
import graphql.scalars.ExtendedScalars
import graphql.schema.GraphQLInputObjectType
import graphql.schema.GraphQLObjectType
import org.evvabex.web.graphql.adapter.stereotype.GraphQLComponent
import org.evvabex.web.graphql.adapter.support.GraphQLSchemaGenerator
import org.evvabex.web.graphql.annotations.GraphQLMutation
import org.evvabex.web.graphql.annotations.GraphQLQuery
import org.evvabex.web.graphql.annotations.GraphQLService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

// Outside every scanned package, so these services stay out of the example's schema.
class GraphQLSchemaGeneratorTest {

    class Item(
        @field:JsonProperty(access = READ_ONLY) val id: Int? = null,
        val name: String? = null,
        @field:JsonProperty(access = WRITE_ONLY) val secret: String? = null
    )

    @GraphQLComponent(prefix = "item")
    class ItemService : GraphQLService {
        @GraphQLMutation
        fun save(input: Item): Item = input

        @GraphQLQuery
        fun tags(): Map<String, String> = emptyMap()
    }

    class FinalService : GraphQLService {
        @GraphQLQuery
        final fun find(): String = ""
    }

    @Test
    fun `prefix, read-only and write-only fields, and Map as Json`() {
        val schema = GraphQLSchemaGenerator().build(listOf(ItemService()))

        assertNotNull(schema.mutationType.getFieldDefinition("itemSave"))
        assertEquals(ExtendedScalars.Json, schema.queryType.getFieldDefinition("itemTags").type)
        val input = schema.getType("ItemInput") as GraphQLInputObjectType
        assertEquals(setOf("name", "secret"), input.fields.map { it.name }.toSet())
        val output = schema.getType("Item") as GraphQLObjectType
        assertEquals(setOf("id", "name"), output.fieldDefinitions.map { it.name }.toSet())
        assertNull(schema.queryType.getFieldDefinition("tags"))
    }

    @Test(expected = Error::class)
    fun `a final operation is refused`() {
        GraphQLSchemaGenerator().build(listOf(FinalService()))
    }
}
