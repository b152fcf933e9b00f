/*
 * Base class for API tests that boots the Spring context under the "test" profile and injects a
 * WebTestClient. It hands that client to each R it creates, so subclasses chain options on R and
 * then run the request.
 */
package org.evvabex.web.test

import org.junit.runner.RunWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.reactive.AutoConfigureWebTestClient
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.context.junit4.SpringRunner
import org.springframework.test.web.reactive.server.WebTestClient

@ActiveProfiles("test")
@RunWith(SpringRunner::class)
@SpringBootTest
@AutoConfigureWebTestClient
abstract class BaseApiTest {

  @Autowired
  private lateinit var client: WebTestClient

  fun get(uri: String): R = R.get(uri).apply { webClient = client }

  fun delete(uri: String): R = R.delete(uri).apply { webClient = client }

  fun post(uri: String, body: Any? = null): R = R.post(uri, body).apply { webClient = client }

  /**
   * Posts a body in the GraphQL request shape with query, variables and operationName keys; null
   * variables or operationName stay in the map as null entries.
   */
  fun query(uri: String, query: String, variables: Map<String, Any>? = null, operationName: String? = null): R {
    return post(uri, mapOf(
      "query" to query,
      "variables" to variables,
      "operationName" to operationName
    ))
  }

  /**
   * Prefixes the text so callers pass only the operation, e.g. "addUser { id }" is sent as
   * "mutation addUser { id }".
   */
  fun mutate(uri: String, query: String, variables: Map<String, Any>? = null, operationName: String? = null): R {
    return query(uri, "mutation $query", variables, operationName)
  }
}
