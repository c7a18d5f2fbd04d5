/*
 * Wires the console client: a RestTemplate whose every request passes through
 * ConsoleRequestInterceptor, and a ConsoleClientImpl pointed at the Keycloak deployment's auth
 * server URL and realm. @EnableRetry turns on the proxies that honour @Retryable on the client's
 * methods.
 */
package br.com.ralronex.console.client.config;

import br.com.ralronex.console.client.ConsoleClient;
import br.com.ralronex.console.client.ConsoleClientImpl;

import java.util.Optional;

import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.admin.client.Keycloak;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.web.client.RestTemplate;

@EnableRetry
@Configuration
public class ConsoleClientConfiguration {

    /**
     * The qualifier marks this template so that consoleClient below receives it rather than any
     * other RestTemplate bean.
     */
    @Bean
    @Qualifier("ConsoleRestTemplate")
    public RestTemplate consoleRestTemplate(RestTemplateBuilder restTemplateBuilder, Keycloak keycloak) {
        return restTemplateBuilder
                .interceptors(new ConsoleRequestInterceptor(keycloak))
                .build();
    }

    /**
     * Taking an Optional means a missing KeycloakDeployment bean does not fail dependency
     * resolution. Instead this method throws BeanInitializationException with its own message,
     * which aborts startup.
     */
    @Bean
    public ConsoleClient consoleClient(Optional<KeycloakDeployment> keycloakDeployment,
                                       @Qualifier("ConsoleRestTemplate") RestTemplate restTemplate) {
        if (keycloakDeployment.isPresent()) {
            return new ConsoleClientImpl(
                    keycloakDeployment.get().getAuthServerBaseUrl(),
                    keycloakDeployment.get().getRealm(),
                    restTemplate);
        }
        throw new BeanInitializationException("É obrigatório um bean do tipo KeycloakDeployment para utilizar o ConsoleClient.");
    }

}
