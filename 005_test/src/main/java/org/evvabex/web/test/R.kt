/*
 * Builds one HTTP request on the test WebTestClient, runs it and checks the reply. Callers chain
 * params, status and form, then finish with retrieve or isOk, which assert the expected status and
 * decode the body. Or they finish with send, which stores the response so expectStatus and
 * getResponse can read it afterwards.
 */
package org.evvabex.web.test

import java.net.URI
import kotlin.reflect.KClass
import org.evvabex.commons.JSON
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.test.web.reactive.server.WebTestClient
import org.springframework.util.LinkedMultiValueMap
import org.springframework.web.util.UriComponentsBuilder

class R(private val method: String, private val uri: String) {

  companion object {
    fun get(uri: String): R = R("GET", uri)

    fun delete(uri: String): R = R("DELETE", uri)

    fun post(uri: String, body: Any? = null): R {
      val r = R("POST", uri)
      r.body = body
      return r
    }
  }

  /**
   * BaseApiTest sets this right after creating the R, and any request run before that throws
   * UninitializedPropertyAccessException.
   */
  internal lateinit var webClient: WebTestClient

  private var params = mapOf<String, Any>()
  private var body: Any? = null
  /**
   * Asserted by retrieve and isOk; send never checks it.
   */
  private var status: Int = 200

  private var contentType: MediaType = MediaType.APPLICATION_JSON_UTF8
  /**
   * Only send fills these, so expectStatus throws on the !! if send was not called first.
   */
  private var response: WebTestClient.ResponseSpec? = null
  private var responseBody: Map<*, *>? = null

  fun params(params: Map<String, Any>): R {
    this.params = params
    return this
  }

  fun status(value: Int): R {
    this.status = value
    return this
  }

  fun form(): R {
    contentType = MediaType.APPLICATION_FORM_URLENCODED
    return this
  }

  fun <T : Any> retrieve(type: KClass<T>): T? {
    return run(type)
  }

  fun retrieve(): Map<*, *>? {
    return run(Map::class)
  }

  /**
   * リクエスト送信のみ
   */
  fun send() {

    val response = webClient
      .method(HttpMethod.valueOf(method))
      .uri(withParams()).contentType(contentType)

    response.let {
      this.response = if (body != null) {
        response.syncBody(body!!).exchange()
      } else {
        response.exchange()
      }
    }

    // Decodes the body as a Map and blocks for its first element, so an empty body leaves
    // responseBody null.
    this.response!!.returnResult(Map::class.java).responseBody.blockFirst().let {
      this.responseBody = it
    }
  }

  /**
   * Asserts the expected status and reads the body as a String, then discards it.
   */
  fun isOk() {
    run(String::class)
  }

  fun expectStatus(value: Int) {
    response!!.expectStatus().isEqualTo(value)
  }

  fun getResponse(): Map<*, *>? = responseBody

  /**
   * A missing body serializes as an empty map, not as null.
   */
  fun getResponseAsString(): String? = JSON.serialize(responseBody ?: mapOf<String, String>())

  private fun <T : Any> run(clazz: KClass<T>): T? {

    val response = webClient
      .method(HttpMethod.valueOf(method))
      .uri(withParams()).contentType(contentType)

    return if (body != null) {

      // The form branch turns the body into a map and drops null values. Each remaining value is
      // passed through JSON.serialize, so every form field is sent as one string.
      if (contentType == MediaType.APPLICATION_FORM_URLENCODED) {
        val multiValueMap = LinkedMultiValueMap<String, String>()

        JSON.toMap(body!!)
          ?.filter { it.value != null }
          ?.forEach { multiValueMap.add(it.key, JSON.serialize(it.value)) }

        response.syncBody(multiValueMap).exchange()
      } else {
        response.syncBody(body!!).exchange()

      }.test(clazz)

    } else {
      response.exchange().test(clazz)
    }
  }

  // The params go on the request uri as query parameters.
  private fun withParams(): URI = UriComponentsBuilder.fromUriString(uri)
    .apply { params.forEach { (name, value) -> queryParam(name, value) } }.build().encode().toUri()

  /**
   * Asserts the chosen status, then blocks for the first body element decoded as clazz; an empty
   * body yields null.
   */
  private fun <T : Any> WebTestClient.ResponseSpec.test(clazz: KClass<T>): T? {
    this.expectStatus().isEqualTo(status)
      .returnResult(clazz.java).responseBody.blockFirst().let {
        return it
      }
  }
}
