/*
 * Base class for service tests that boots the full Spring context under the "test" profile, with
 * no web client.
 */
package org.evvabex.web.test

import org.junit.runner.RunWith
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.context.junit4.SpringRunner

@ActiveProfiles("test")
@RunWith(SpringRunner::class)
@SpringBootTest
abstract class BaseServiceTest
