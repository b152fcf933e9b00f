/*
 * Builds a graphql-java schema from service beans by reflecting over their methods annotated as
 * queries or mutations. build takes each Spring AOP proxy's target class and turns each annotated
 * method into a field via createOperation. It attaches a data fetcher that converts the raw
 * arguments with Jackson, validates them with Bean Validation and calls the method on the service
 * object as passed in. createType maps Kotlin types to GraphQL scalars, lists and object or input
 * types, caching each named type in typesRegistry so that later references and the final schema
 * share it. createOperation fills the parameter-name map that the fetcher later reads when it
 * reports validation errors.
 */
package org.evvabex.web.graphql.adapter.support

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import graphql.Scalars.GraphQLBoolean
import graphql.Scalars.GraphQLByte
import graphql.Scalars.GraphQLFloat
import graphql.Scalars.GraphQLInt
import graphql.Scalars.GraphQLLong
import graphql.Scalars.GraphQLShort
import graphql.Scalars.GraphQLString
import graphql.scalars.ExtendedScalars
import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import graphql.schema.GraphQLArgument.newArgument
import graphql.schema.GraphQLFieldDefinition
import graphql.schema.GraphQLFieldDefinition.newFieldDefinition
import graphql.schema.GraphQLInputObjectField
import graphql.schema.GraphQLInputObjectType
import graphql.schema.GraphQLInputType
import graphql.schema.GraphQLList
import graphql.schema.GraphQLNonNull
import graphql.schema.GraphQLObjectType
import graphql.schema.GraphQLObjectType.newObject
import graphql.schema.GraphQLOutputType
import graphql.schema.GraphQLSchema
import graphql.schema.GraphQLType
import graphql.schema.GraphQLTypeReference

import java.lang.reflect.Method
import java.util.Date

import javax.validation.Validation

import kotlin.reflect.KFunction
import kotlin.reflect.KType
import kotlin.reflect.full.declaredMembers
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaMethod
import kotlin.reflect.jvm.jvmErasure

import org.evvabex.commons.StringUtil
import org.evvabex.commons.errors.FunctionalException
import org.evvabex.web.graphql.adapter.stereotype.GraphQLComponent
import org.evvabex.web.graphql.adapter.stereotype.GraphQLServiceAdapter
import org.evvabex.web.graphql.adapter.types.CustomScalars
import org.evvabex.web.graphql.annotations.GraphQLArgument
import org.evvabex.web.graphql.annotations.GraphQLMutation
import org.evvabex.web.graphql.annotations.GraphQLQuery
import org.evvabex.web.graphql.annotations.GraphQLService
import org.springframework.aop.framework.Advised
import org.springframework.aop.support.AopUtils
import org.springframework.core.annotation.AnnotationUtils
import org.springframework.stereotype.Component

/**
 * Registries are instance state, so types created in one build call stay in typesRegistry and are
 * added again to later schemas.
 */
@Component
class GraphQLSchemaGenerator : IGraphQLSchemaGenerator {

    /**
     * Keyed by GraphQL type name; while a type is being built it holds a GraphQLTypeReference
     * placeholder, which the finished type replaces afterwards.
     */
    private val typesRegistry: MutableMap<String, GraphQLType> = mutableMapOf()

    /**
     * Turns the plain maps, lists and scalars that graphql-java supplies as argument values into
     * the method's parameter classes.
     */
    val mapper = jacksonObjectMapper()

    /**
     * For each Java method, maps the positional names arg0, arg1, ... to the Kotlin parameter
     * names; the fetcher uses it to rename a violation's parameter node and keeps the raw name
     * when no entry matches.
     */
    val methodsArgumentsMaps = mutableMapOf<Method, MutableMap<String, String>>()

    /**
     * Built once, on construction; checks an argument array against constraints declared on a
     * method's parameters.
     */
    val executableValidator = Validation.buildDefaultValidatorFactory().validator.forExecutables()

    override fun build(services: List<GraphQLService>): GraphQLSchema {
        val query = newObject().name("Query")
        val mutation = newObject().name("Mutation")

        for (service in services) {
            // Annotations and member functions are read from the proxy's target, while the fetcher
            // below still validates and calls the original service object.
            var unwrappedService: Any = service
            if (AopUtils.isAopProxy(service) && service is Advised) {
                unwrappedService = service.targetSource.target
            }
            val annotation = AnnotationUtils.findAnnotation(unwrappedService::class.java, GraphQLServiceAdapter::class.java)
            for (method in unwrappedService::class.memberFunctions) {
                val aMutation = method.annotations.filterIsInstance<GraphQLMutation>().firstOrNull()
                val aQuery = method.annotations.filterIsInstance<GraphQLQuery>().firstOrNull()
                val javaMethod = method.javaMethod

                if (aMutation == null && aQuery == null) {
                    // If the method is not annotated, we ignore it.
                    continue
                }
                // A final method is rejected with an Error, which aborts the whole schema build
                // instead of skipping the method.
                if (method.isFinal) {
                    throw Error("GraphQL method must not be final: " + unwrappedService::class.java.name + "." + method.name)
                }

                // The mutation name wins over the query name; when trimToNull yields null for
                // both, the Kotlin method name is used.
                val name = StringUtil.trimToNull(aMutation?.name) ?: StringUtil.trimToNull(aQuery?.name) ?: method.name
                // The prefix comes from GraphQLServiceAdapter first, then GraphQLComponent, and is
                // empty when neither is present.
                val prefix = annotation?.prefix
                    ?: AnnotationUtils.findAnnotation(unwrappedService::class.java, GraphQLComponent::class.java)?.prefix ?: ""
                val operation = createOperation(name, prefix, method)
                operation.dataFetcher(object : DataFetcher<Any?> {
                    override fun get(env: DataFetchingEnvironment): Any? {
                        // The schema's name for each value parameter, in declaration order.
                        val argumentNames = env.fieldDefinition.arguments.map { it.name }
                        // Pairing by position assumes the field's arguments keep the order
                        // createOperation built them in, which is the order of valueParameters.
                        val args = method.valueParameters.map {
                            val rawType = it.type.jvmErasure
                            // Read under the schema's name for the argument; index 0 is the receiver.
                            val value = env.arguments[argumentNames[it.index - 1]]
                            // A missing or explicit null argument stays null and is never passed
                            // to Jackson.
                            if (value == null) {
                                value
                            } else {
                                if (rawType.isSubclassOf(Collection::class)) {
                                    // Arguments arrive as plain maps and lists; for a collection
                                    // the element type comes from the first type argument so
                                    // Jackson builds typed elements of the parameter's own
                                    // collection class, e.g. List<FooInput> rather than List<Map>.
                                    @Suppress("UNCHECKED_CAST")
                                    val type = mapper.typeFactory.constructCollectionType(rawType.java as Class<out Collection<*>>, it.type.arguments.first().type!!.jvmErasure.java)
                                    mapper.convertValue(value, type)
                                } else {
                                    mapper.convertValue(value, rawType.java)
                                }
                            }
                        }
                        // Validation runs before any call, using the Java method of the unwrapped
                        // class; nulls for omitted arguments are part of the checked array.
                        val violations = executableValidator.validateParameters(service, javaMethod, args.toTypedArray())
                        if (violations.isNotEmpty()) {
                            // A violation path runs method, parameter, property; e.g.
                            // method.arg0.email with arg0 recorded as input yields the key
                            // input.email, and toMap keeps the last message for a duplicate key.
                            val errors = violations.map { v ->
                                val fieldName = v.propertyPath.elementAt(1).name
                                val field = methodsArgumentsMaps[javaMethod]?.get(fieldName) ?: fieldName
                                field + "." + v.propertyPath.last().name to v.message
                            }.toMap()
                            throw FunctionalException("validation", errors)
                        } else {
                            // The receiver is passed as the instance parameter; an omitted optional
                            // argument is left out so the method's default value applies.
                            return method.callBy(mapOf(method.instanceParameter!! to service) + method.valueParameters
                                .filter { !it.isOptional || env.containsArgument(argumentNames[it.index - 1]) }
                                .associateWith { args[it.index - 1] })
                        }
                    }
                })

                // A method carrying both annotations is registered only as a mutation.
                if (aMutation != null) {
                    mutation.field(operation)
                } else if (aQuery != null) {
                    query.field(operation)
                }
            }
        }

        // Types reached only through GraphQLTypeReference placeholders are supplied here so the
        // builder can resolve them by name.
        return GraphQLSchema.newSchema()
                .mutation(mutation)
                .query(query)
                .additionalTypes(typesRegistry.values.toSet()).build()
    }

    /**
     * Example: name create with prefix user becomes userCreate; a blank prefix leaves the name
     * unchanged.
     */
    private fun createOperation(_name: String, prefix: String, method: KFunction<*>): GraphQLFieldDefinition.Builder {
        var name = _name
        if (prefix.isNotBlank()) {
            name = prefix + name[0].uppercaseChar() + name.substring(1)
        }
        val arguments = method.valueParameters.map {
            val aArgument = it.annotations.filterIsInstance<GraphQLArgument>().firstOrNull()
            val lname = aArgument?.name ?: it.name
            // Non-null follows whether the parameter has a default, not its Kotlin nullability: a
            // nullable parameter without a default is still wrapped in GraphQLNonNull.
            var ltype = createType(it.type, true)
            if (!it.isOptional) {
                ltype = GraphQLNonNull(ltype)
            }

            // Repeated builds rewrite the same keys for a method, so the entries stay the same.
            val map = methodsArgumentsMaps.getOrPut(method.javaMethod!!, { mutableMapOf() })
            map["arg" + (it.index - 1)] = it.name!!

            // The schema name is the GraphQLArgument name if given, else the Kotlin parameter
            // name; the fetcher reads env.arguments under this name.
            newArgument().name(lname).type(ltype as GraphQLInputType).build()
        }

        return newFieldDefinition().name(name).type(createType(method.returnType, false) as GraphQLOutputType).argument(arguments)
    }

    /**
     * Recurses into type arguments and properties; input selects input object types, named with an
     * Input suffix, over output object types.
     */
    private fun createType(type: KType, input: Boolean): GraphQLType {
        val jvmType = type.jvmErasure
        // Convert basic types to graphql
        when (jvmType) {
            String::class -> return GraphQLString
            Int::class -> return GraphQLInt
            Boolean::class -> return GraphQLBoolean
            Short::class -> return GraphQLShort
            Float::class -> return GraphQLFloat
            // Double is mapped to GraphQL Float, the same as Float.
            Double::class -> return GraphQLFloat
            Long::class -> return GraphQLLong
            Byte::class -> return GraphQLByte
            // Only exactly Map becomes the Json scalar; concrete map classes fall through to the
            // checks below.
            Map::class -> return ExtendedScalars.Json
            Date::class -> return CustomScalars.GraphQLDate
        }

        // Unit is rejected with an Error, so every operation must return a value.
        if (jvmType == Unit::class) {
            throw Error("GraphQL operation is returning a valid type")
        }

        // A collection becomes a list of its first type argument, e.g. List<Foo> gives [Foo]; a
        // star-projected element makes the !! throw.
        if (jvmType.isSubclassOf(Collection::class)) {
            return GraphQLList(createType(type.arguments.first().type!!, input))
        }

        if (jvmType.isSubclassOf(Map::class)) {
            return GraphQLList(createType(type.arguments.first().type!!, input))
        }

        // A class that declares no members would give no fields and is rejected.
        if (jvmType.declaredMembers.isEmpty()) {
            throw NotImplementedError("An operation is not implemented: Unsupported type: ${jvmType.simpleName}")
        }
        var typeName = jvmType.simpleName!!
        // One class can therefore appear twice, e.g. Foo as output and FooInput as input; a name
        // already ending in Input is not extended.
        if (input && !typeName.endsWith("Input")) typeName = typeName + "Input"
        // A hit can be a finished type or the placeholder of a type still being built higher up
        // the recursion.
        if (typesRegistry.containsKey(typeName)) {
            return typesRegistry[typeName]!!
        }

        // Prevent errors cycling dependent operations: a self-reference resolves by name when the
        // schema is built
        typesRegistry[typeName] = GraphQLTypeReference(typeName)

        val finalType = if (input) {
            val objectField = GraphQLInputObjectType.newInputObject().name(typeName)
            for (property in jvmType.memberProperties) {
                var jsonProperty = property.annotations.filterIsInstance<JsonProperty>().firstOrNull()
                val javaField = property.javaField
                // When the property has a backing field, the field's JsonProperty replaces the one
                // found on the property, even when the field has none.
                if (javaField != null) jsonProperty = AnnotationUtils.findAnnotation(javaField, JsonProperty::class.java)
                // Input types leave out READ_ONLY properties; a property without JsonProperty is
                // included.
                if (jsonProperty?.access != JsonProperty.Access.READ_ONLY) {
                    var ftype = createType(property.returnType, input) as GraphQLInputType
                    // An input field is non-null exactly when the property type is not marked
                    // nullable.
                    if (!property.returnType.isMarkedNullable) {
                        ftype = GraphQLNonNull(ftype)
                    }
                    // The field takes the Kotlin property name; a JsonProperty value does not
                    // rename it.
                    val field = GraphQLInputObjectField.newInputObjectField().name(property.name).type(ftype)
                    objectField.field(field)
                }
            }
            objectField.build()
        } else {
            val objectField = GraphQLObjectType.newObject().name(typeName)
            for (property in jvmType.memberProperties) {
                var jsonProperty = property.annotations.filterIsInstance<JsonProperty>().firstOrNull()
                val javaField = property.javaField
                if (javaField != null) jsonProperty = AnnotationUtils.findAnnotation(javaField, JsonProperty::class.java)
                // Output types leave out WRITE_ONLY properties and never wrap fields in
                // GraphQLNonNull, so every output field is nullable in the schema.
                if (jsonProperty?.access != JsonProperty.Access.WRITE_ONLY) {
                    objectField.field(newFieldDefinition().name(property.name).type(createType(property.returnType, input) as GraphQLOutputType))
                }
            }
            objectField.build()
        }

        // Replacing the placeholder makes later lookups return the built type, while references
        // made during recursion still resolve by name.
        typesRegistry[typeName] = finalType
        return finalType
    }
}
