/*
 * Builds schemas directly from GraphQLSchemaGenerator with hand-made services and no Spring. It
 * checks naming, field visibility, type mapping, defaults and the JS printer. Each test passes its
 * own list of services, so the schemas do not depend on one another.
 */
package org.evvabex.web.graphql

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonProperty.Access.READ_ONLY
import com.fasterxml.jackson.annotation.JsonProperty.Access.WRITE_ONLY
import graphql.GraphQL
import graphql.scalars.ExtendedScalars
import graphql.schema.GraphQLInputObjectType
import graphql.schema.GraphQLObjectType
import org.evvabex.web.graphql.adapter.stereotype.GraphQLComponent
import org.evvabex.web.graphql.adapter.support.GraphQLSchemaGenerator
import org.evvabex.web.graphql.adapter.support.GraphQLSchemaJsPrinter
import org.evvabex.web.graphql.annotations.GraphQLMutation
import org.evvabex.web.graphql.annotations.GraphQLQuery
import org.evvabex.web.graphql.annotations.GraphQLService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// Outside every scanned package, so these services stay out of the example's schema.
class GraphQLSchemaGeneratorTest {

    /**
     * The Jackson access on these fields should keep id in the output type only and secret in the
     * input type only.
     */
    class Item(
        @field:JsonProperty(access = READ_ONLY) val id: Int? = null,
        val name: String? = null,
        @field:JsonProperty(access = WRITE_ONLY) val secret: String? = null
    )

    /**
     * The prefix makes the operations itemSave and itemTags, so no unprefixed tags is left.
     */
    @GraphQLComponent(prefix = "item")
    class ItemService : GraphQLService {
        @GraphQLMutation
        fun save(input: Item): Item = input

        /**
         * A Map result has no fixed fields, so the test expects it to be typed as the Json scalar.
         */
        @GraphQLQuery
        fun tags(): Map<String, String> = emptyMap()
    }

    /**
     * children refers back to Node, so building this type has to cope with a cycle.
     */
    class Node(val name: String? = null, val weight: Double? = null, val children: List<Node>? = null)

    class NodeService : GraphQLService {
        /**
         * depth has a Kotlin default that the query leaves out, so the call should use 2, which
         * comes back as weight 2.0.
         */
        @GraphQLQuery
        fun tree(names: Set<String>, depth: Int = 2): Node = Node(names.single(), depth.toDouble(), listOf(Node("leaf")))
    }

    /**
     * The final modifier on find is what the last test expects build to refuse with an Error.
     */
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

    @Test
    fun `a self-referencing type with a Double, a Set argument and an omitted default run, selected by default without objects`() {
        val schema = GraphQLSchemaGenerator().build(listOf(ItemService(), NodeService()))
        val result = GraphQL.newGraphQL(schema).build().execute("{ tree(names: [\"a\"]) { name weight children { name } } }")

        assertEquals(emptyList<Any>(), result.errors)
        assertEquals(mapOf("tree" to mapOf("name" to "a", "weight" to 2.0, "children" to listOf(mapOf("name" to "leaf")))), result.getData())
        val js = GraphQLSchemaJsPrinter.print(schema)
        // With no selection given, the printer should default to the scalar fields only and leave
        // children out.
        assertTrue(js, js.contains("select('name, weight', selection, append)"))
    }

    @Test(expected = Error::class)
    fun `a final operation is refused`() {
        GraphQLSchemaGenerator().build(listOf(FinalService()))
    }
}
