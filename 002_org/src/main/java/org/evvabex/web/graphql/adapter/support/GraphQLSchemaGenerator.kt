/*
 * Builds a graphql-java schema by reflecting over service objects: each member function annotated
 * as a query or mutation becomes a field on the root Query or Mutation type. createOperation
 * derives the field's name, arguments and return type, and createType maps Kotlin types to
 * scalars, lists, or object and input types, caching generated types in a registry shared across
 * the whole build. Each field gets a data fetcher that converts the incoming arguments with
 * Jackson and calls the function reflectively on its service. The registered types go into the
 * schema as additional types, so the type references left during recursion resolve.
 */
package org.evvabex.web.graphql.adapter.support

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import graphql.Scalars
import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import graphql.schema.GraphQLFieldDefinition
import graphql.schema.GraphQLInputObjectField
import graphql.schema.GraphQLInputObjectType
import graphql.schema.GraphQLInputType
import graphql.schema.GraphQLList
import graphql.schema.GraphQLNonNull
import graphql.schema.GraphQLObjectType
import graphql.schema.GraphQLOutputType
import graphql.schema.GraphQLSchema
import graphql.schema.GraphQLType
import graphql.schema.GraphQLTypeReference
import kotlin.reflect.KFunction
import kotlin.reflect.KType
import kotlin.reflect.full.declaredMembers
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.jvmErasure
import org.apache.commons.lang3.StringUtils
import org.evvabex.web.graphql.adapter.stereotype.GraphQLComponent
import org.evvabex.web.graphql.adapter.types.CustomScalars
import org.evvabex.web.graphql.annotations.GraphQLArgument
import org.evvabex.web.graphql.annotations.GraphQLMutation
import org.evvabex.web.graphql.annotations.GraphQLQuery
import org.evvabex.web.graphql.annotations.GraphQLService
import org.springframework.core.annotation.AnnotationUtils

/**
 * The registry lives as long as the instance and is never cleared, so calling build twice on one
 * generator reuses the types created by the first call.
 */
class GraphQLSchemaGenerator {
    /**
     * Used only inside the data fetchers, to turn raw GraphQL argument values into the parameter
     * classes.
     */
    private val mapper : ObjectMapper = jacksonObjectMapper()
    /**
     * Keyed by the simple class name, with an "Input" suffix for input types, so one class can
     * appear both as output Foo and as input FooInput.
     */
    private val typesRegistry: MutableMap<String, GraphQLType> = mutableMapOf()

    fun build(services: List<GraphQLService>) : GraphQLSchema {
        val query = GraphQLObjectType.newObject().name("Query")
        val mutation = GraphQLObjectType.newObject().name("Mutation")

        services.forEach{ service ->
            val annotation = AnnotationUtils.findAnnotation(service.javaClass, GraphQLComponent::class.java)
            // memberFunctions includes inherited functions. Only the annotated ones become fields.
            service::class.memberFunctions.forEach { method ->
                val aMutation = method.annotations.firstOrNull{ it is GraphQLMutation } as? GraphQLMutation
                val aQuery = method.annotations.firstOrNull{ it is GraphQLQuery } as? GraphQLQuery
                if(aMutation != null || aQuery != null) {
                    // Precedence is the mutation annotation's name, then the query annotation's
                    // name, then the function name. trimToNull makes a blank annotation name count
                    // as absent.
                    val name : String = StringUtils.trimToNull(aMutation?.name)
                        ?: StringUtils.trimToNull(aQuery?.name)
                        ?: method.name
                    val prefix = annotation?.prefix ?: ""
                    val operation : GraphQLFieldDefinition.Builder = this.createOperation(name, prefix, method)

                    operation.dataFetcher(object: DataFetcher<Any?> {
                        override fun get(env: DataFetchingEnvironment): Any? {
                            // Each value parameter is read from the GraphQL arguments under the
                            // schema's name for it and converted by Jackson, in declaration order,
                            // so the array lines up with the method's parameters. A missing or
                            // null argument stays null.
                            val argumentNames = env.fieldDefinition.arguments.map { it.name }
                            // kp.index - 1 is used because index 0 of a member function is its
                            // instance receiver. For fun find(id: Int), id has index 1 and is read
                            // under argumentNames[0], the first argument createOperation built.
                            val req = arrayListOf(*(method.valueParameters.map{kp ->
                                kp.type.jvmErasure.let { kc ->
                                    val value = env.arguments[argumentNames[kp.index - 1]]
                                    if (value == null) {
                                        null
                                    } else if (kc.isSubclassOf(Collection::class)) {
                                        // Collection parameters are converted to the parameter's
                                        // collection class with elements of the first type
                                        // argument's erased class, so a nested generic element
                                        // type arrives as plain maps or lists.
                                        @Suppress("UNCHECKED_CAST")
                                        mapper.convertValue(
                                            value,
                                            mapper.typeFactory.constructCollectionType(
                                                kc.java as Class<out Collection<*>>,
                                                kp.type.arguments.first().type!!.jvmErasure.java
                                            )
                                        )
                                    } else {
                                        mapper.convertValue(value, kc.java)
                                    }
                                }
                            }
                            ).toTypedArray())
                                .let{
                                    // method.parameters starts with the receiver, so the service
                                    // is put first to make the zip below pair each parameter with
                                    // its value.
                                    it.add(0, service)
                                    it
                                }

                            // An omitted optional argument is left out so the method's default
                            // value applies.
                            return method.callBy(method.parameters.zip(req)
                                .filter { (kp, _) -> !kp.isOptional || env.containsArgument(argumentNames[kp.index - 1]) }
                                .toMap())
                        }
                    })

                    // A function carrying both annotations is registered only as a mutation.
                    if(aMutation != null)
                        mutation.field(operation)
                    else if(aQuery != null)
                        query.field(operation)
                }
            }
        }

        // Passing the registry's types explicitly lets the GraphQLTypeReference placeholders
        // resolve by name when the schema is built.
        return GraphQLSchema.newSchema()
            .mutation(mutation)
            .query(query)
            .additionalTypes(typesRegistry.values.toSet())
            .build()
    }

    /**
     * With prefix "user" and name "find", the field name is "userFind". With a blank prefix the
     * name is used unchanged.
     */
    private fun createOperation(name : String, prefix: String, method: KFunction<*>): GraphQLFieldDefinition.Builder {
        val lName = (if(prefix.isNotBlank()){
            "${prefix}${name[0].uppercaseChar()}${name.substring(1)}"
        } else name)

        val arguments : List<graphql.schema.GraphQLArgument> = method.valueParameters.map{kp ->
            val aArgument = kp.annotations.firstOrNull{ it is GraphQLArgument } as? GraphQLArgument
            // The arguments are created in valueParameters order, which the data fetcher depends
            // on when it looks names up by index.
            val lname = aArgument?.name ?: kp.name
            var ltype = createType(kp.type, true)
            // NonNull depends only on whether the parameter has a default value, not on Kotlin
            // nullability: a nullable parameter without a default is still required, and one with
            // a default is optional.
            if(!kp.isOptional)
                ltype = GraphQLNonNull(ltype)
            graphql.schema.GraphQLArgument
                .newArgument()
                .name(lname)
                .type(ltype as GraphQLInputType)
                .build()
        }

        // Returned as a builder so build can attach the data fetcher before adding the field to a
        // root type.
        return GraphQLFieldDefinition.newFieldDefinition()
            .name(lName)
            .type(createType(method.returnType, false) as GraphQLOutputType)
            .argument(arguments)
    }

    /**
     * Dispatches on the erased class only. The nullability of the type is left to callers, which
     * wrap in NonNull where needed.
     */
    private fun createType(type: KType, input: Boolean): GraphQLType = type.jvmErasure.let{ kc ->
        when(kc) {
            String::class -> Scalars.GraphQLString
            Int::class -> Scalars.GraphQLInt
            Boolean::class -> Scalars.GraphQLBoolean
            Short::class -> Scalars.GraphQLShort
            Float::class -> Scalars.GraphQLFloat
            // GraphQL's Float is double precision, so both Float and Double map to it.
            Double::class -> Scalars.GraphQLFloat
            Long::class -> Scalars.GraphQLLong
            Byte::class -> Scalars.GraphQLByte
            java.util.Date::class -> CustomScalars.GraphQLDate
            // A function returning Unit cannot be exposed; the build fails with an Error.
            Unit::class -> throw Error("GraphQL operation is returning a valid type")

            else -> {
                // For List<Foo>, this recurses on Foo with the same input flag. Element
                // nullability is not expressed in the list type.
                if(kc.isSubclassOf(Collection::class)){
                    GraphQLList(
                        createType(
                            type = type.arguments.first().type!!,
                            input = input
                        )
                    )
                } else if(kc.declaredMembers.isNotEmpty()){
                    // Any class with at least one declared member is treated as an object type.
                    // Its input variant gets the "Input" suffix.
                    val typeName : String = kc.simpleName!!.let{ if(input) "${it}Input" else it }
                    if(typesRegistry.containsKey(typeName)){
                        // During recursion on a self-referencing type, this hit can return the
                        // placeholder reference rather than the finished type.
                        typesRegistry[typeName]!!
                    } else {
                        // placeholder so that self-referencing types don't recurse endlessly; it
                        // resolves to the type by name when the schema is built
                        typesRegistry[typeName] = GraphQLTypeReference(typeName)
                        val finalType: GraphQLType = (
                                if(input) {
                                    // Input types take every property not marked read-only.
                                    val objectField = GraphQLInputObjectType.newInputObject().name(typeName)
                                    kc.memberProperties.forEach { prop ->
                                        val jsonProperty : JsonProperty? = (
                                                prop.annotations.firstOrNull{ it is JsonProperty } as? JsonProperty
                                                ) ?: prop.javaField?.let { AnnotationUtils.findAnnotation(it, JsonProperty::class.java) }

                                        // With no annotation the access is null, which differs
                                        // from READ_ONLY, so unannotated properties are included.
                                        if(jsonProperty?.access != JsonProperty.Access.READ_ONLY){
                                            // Nested classes recurse as input types, so a property
                                            // of type Bar becomes BarInput here.
                                            val ptype = createType(prop.returnType, input) as GraphQLInputType
                                            val field = GraphQLInputObjectField
                                                .newInputObjectField()
                                                .name(prop.name)
                                                .type(
                                                    if(prop.returnType.isMarkedNullable) ptype
                                                    else GraphQLNonNull(ptype)
                                                )
                                            // Non-null Kotlin properties become required input
                                            // fields; nullable ones become optional.
                                            objectField.field(field)
                                        }

                                    }
                                    objectField.build()
                                }else{
                                    // Output types take every property not marked write-only.
                                    val objectField = GraphQLObjectType.newObject().name(typeName)
                                    kc.memberProperties.forEach { prop ->
                                        val jsonProperty : JsonProperty? = (
                                                prop.annotations.firstOrNull{ it is JsonProperty } as? JsonProperty
                                                ) ?: prop.javaField?.let { AnnotationUtils.findAnnotation(it, JsonProperty::class.java) }

                                        if(jsonProperty?.access != JsonProperty.Access.WRITE_ONLY) {
                                            var field: GraphQLFieldDefinition.Builder = GraphQLFieldDefinition.newFieldDefinition()
                                                .name(prop.name)
                                            // Output fields are never wrapped in NonNull, so every
                                            // output field is nullable. No fetcher is set here, so
                                            // graphql-java's default fetcher resolves each field
                                            // by its property name.
                                            field = field.type(createType(prop.returnType, input) as GraphQLOutputType)

                                            objectField.field(field)
                                        }
                                    }
                                    objectField.build()
                                }
                                )

                        // This replaces the placeholder. Fields built while the placeholder was in
                        // place keep the reference to this type.
                        typesRegistry[typeName] = finalType
                        // Returned for this caller. Later lookups of the same name hit the
                        // registry entry just stored.
                        finalType
                    }
                }
                else {
                    TODO("Unsupported type: ${kc.simpleName}")
                }
            }
        }
    }

}
