/*
 * Drives the example over HTTP through BaseApiTest's helpers: GraphQL on one endpoint, plus the
 * health, schema and REST routes, and an echo controller for parameters. Saved books stay in the
 * service's shared list across tests, so the checks use ids and lists read back, never fixed
 * counts. GraphQL answers come back as untyped maps, so each test casts its way down to the data
 * or to the first error message.
 */
package org.evvabex.example

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.evvabex.web.test.BaseApiTest
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.MethodParameter
import org.springframework.test.web.reactive.server.WebTestClient
import org.springframework.validation.MapBindingResult
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.bind.support.WebExchangeBindException

/**
 * Echoes a query parameter, so a test can see what R.params sends; a post is rejected with an
 * object-level binding error.
 */
@RestController
class EchoController {
    @GetMapping("/echo")
    fun echo(@RequestParam q: String) = mapOf("q" to q)

    /**
     * The only rejection is object-level with no field, so the test can check that it comes back
     * keyed by the object name echo.
     */
    @PostMapping("/echo")
    fun reject(@RequestBody body: Map<String, Any>): Any = throw WebExchangeBindException(
        MethodParameter.forExecutable(javaClass.getMethod("reject", Map::class.java), 0),
        MapBindingResult(body, "echo").apply { reject("rejected", "rejected") })
}

class ExampleApiTest : BaseApiTest() {

    private val graphql = "/api/1/graphql"

    // R reads a text body one line at a time, so the schema routes are read whole here.
    @Autowired
    private lateinit var client: WebTestClient

    /**
     * Fails unless the status is 200, then returns the whole body as one string.
     */
    private fun text(uri: String) = client.get().uri(uri).exchange().expectStatus().isOk
        .expectBody(String::class.java).returnResult().responseBody!!

    private fun saveBook(title: String, published: Any? = null): Map<*, *> {
        // Drops a null date so that the variable leaves published out instead of sending null.
        val input = mapOf("title" to title, "published" to published).filterValues { it != null }
        val answer = mutate(graphql, "(\$i: BookInput!) { bookSave(input: \$i) { id title published } }", mapOf("i" to input)).retrieve()!!
        return (answer["data"] as Map<*, *>)["bookSave"] as Map<*, *>
    }

    /**
     * Reads the first error only; an answer without errors throws here instead.
     */
    private fun errorMessage(answer: Map<*, *>) = ((answer["errors"] as List<*>)[0] as Map<*, *>)["message"] as String

    @Test
    fun `health answers UP on both routes`() {
        assertEquals(mapOf("status" to "UP"), get("/health").retrieve())
        assertEquals(mapOf("status" to "UP"), get("/healthz").retrieve())
    }

    @Test
    fun `a saved book is listed and found by its renamed argument, a missing one answers an error`() {
        // The id is read back from the mutation, because earlier tests may already have used the
        // low numbers.
        val id = saveBook("Dune")["id"]

        val list = query(graphql, "{ bookList { id title } }").retrieve()!!
        assertTrue(((list["data"] as Map<*, *>)["bookList"] as List<*>).contains(mapOf("id" to id, "title" to "Dune")))

        val found = query(graphql, "query(\$id: Int!) { bookFind(bookId: \$id) { title } }", mapOf("id" to id!!)).retrieve()!!
        assertEquals(mapOf("bookFind" to mapOf("title" to "Dune")), found["data"])

        // A missing id is expected to give null for the field together with an error whose message
        // starts with a code.
        val missing = query(graphql, "{ bookFind(bookId: 9999) { title } }").retrieve()!!
        assertEquals(mapOf("bookFind" to null), missing["data"])
        assertEquals("RNFE001: book 9999", errorMessage(missing))

        assertTrue(post(graphql, emptyMap<String, Any>()).retrieve()!!.containsKey("errors"))
    }

    @Test
    fun `a blank title answers a validation error and saves nothing`() {
        // The list is read before and after, because a refused save must leave it unchanged.
        val before = (query(graphql, "{ bookList { id } }").retrieve()!!["data"] as Map<*, *>)["bookList"]
        val answer = mutate(graphql, "{ bookSave(input: { title: \" \" }) { id } }").retrieve()!!
        val message = errorMessage(answer)
        // Only the prefix and the argument path are checked, so the wording of the constraint
        // message can change.
        assertTrue(message, message.startsWith("validation") && message.contains("input.title"))
        assertEquals(before, (query(graphql, "{ bookList { id } }").retrieve()!!["data"] as Map<*, *>)["bookList"])
    }

    @Test
    fun `dates are read from strings and epoch milliseconds and written as epoch milliseconds`() {
        // The date-only value is expected 36930000 ms (10:15:30) earlier than the full one, which
        // fits midnight UTC, and an epoch number comes back unchanged.
        assertEquals(1797070530000, saveBook("A", "2026-12-12T10:15:30Z")["published"])
        assertEquals(1797033600000, saveBook("B", "2026-12-12")["published"])
        assertEquals(1797070530000, saveBook("C", 1797070530000)["published"])

        val answer = mutate(graphql, "(\$i: BookInput!) { bookSave(input: \$i) { id } }",
            mapOf("i" to mapOf("title" to "D", "published" to "soon"))).retrieve()!!
        val message = errorMessage(answer)
        // A string that cannot be read fails, and the error names the raw value.
        assertTrue(message, message.contains("Invalid value 'soon' for Date"))
    }

    @Test
    fun `schema routes describe the operations`() {
        val schema = text("/api/1/graphql/schema")
        listOf("bookList: [Book]", "bookFind(bookId: Int!): Book", "bookSave(input: BookInput!): Book", "input BookInput")
            .forEach { assertTrue(it, schema.contains(it)) }

        val js = text("/api/1/graphql/schema.js")
        // The exact whitespace of the printer is fixed here, and find's variable takes the renamed
        // argument bookId.
        assertTrue(js, js.contains("bookSave: (selection, append) => `mutation ( \$input:BookInput! )  { bookSave(input: \$input)"))
        assertTrue(js, js.contains("query ( \$bookId:Int! )"))
    }

    @Test
    fun `REST routes answer books and errors`() {
        val saved = post("/api/1/books", mapOf("title" to "Emma")).retrieve()!!
        val book = saved["data"] as Map<*, *>
        // The REST answer wraps the book in data next to a status of 200.
        assertEquals(200, saved["status"])

        val found = get("/api/1/books/${book["id"]}")
        found.send()
        found.expectStatus(200)
        assertEquals(mapOf("id" to book["id"], "title" to "Emma"), found.getResponse()!!["data"])

        assertEquals("No book 9999", get("/api/1/books/9999").status(404).retrieve()!!["message"])

        // A failed number parse puts the exception's message under error with no message key,
        // while the 404 above carries message.
        val notNumber = get("/api/1/books/abc").status(400).retrieve()!!
        assertEquals("For input string: \"abc\"", notNumber["error"])
        assertFalse(notNumber.containsKey("message"))

        val blank = post("/api/1/books", mapOf("title" to " ")).status(400).retrieve()!!
        // A field error is keyed by the field name, and the echo post shows an object-level error
        // keyed by the object name.
        assertEquals(mapOf("title" to "must not be blank"), blank["error"])
        assertEquals(mapOf("echo" to "rejected"), post("/echo", mapOf("q" to "x")).status(400).retrieve()!!["error"])
    }

    @Test
    fun `R params reach the handler as query parameters`() {
        assertEquals(mapOf("q" to "a b"), get("/echo").params(mapOf("q" to "a b")).retrieve())
        // Without the required parameter the handler never runs, and the body has no q.
        assertNull(get("/echo").status(400).retrieve()!!["q"])
    }
}
