/*
 * Spring configuration that picks up the web adapter components by package scan and registers a
 * method validation post-processor only when the context has none, leaving any existing one in
 * charge.
 */
package ext.spring

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor

@Configuration
@ComponentScan(value = ["org.evvabex.web.adapter"])
class WebAdapterSpringFactory {

	@Bean
	@ConditionalOnMissingBean(MethodValidationPostProcessor::class)
	fun methodValidationPostProcessor(): MethodValidationPostProcessor = MethodValidationPostProcessor()
}
