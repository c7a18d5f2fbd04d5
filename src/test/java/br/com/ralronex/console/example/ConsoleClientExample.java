/*
 * Starts a Spring context that, besides the imported ConsoleClientConfiguration, builds every
 * Keycloak-side object from a single AdapterConfig, so the deployment and the admin client share
 * one server URL, realm and client id. ConsoleClientTest boots this class and overrides
 * keycloak.auth-server-url to reach its local stub.
 */
package br.com.ralronex.console.example;

import br.com.ralronex.console.client.ConsoleClient;
import br.com.ralronex.console.client.config.ConsoleClientConfiguration;
import br.com.ralronex.console.dto.ClienteDTO;

import org.keycloak.OAuth2Constants;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.keycloak.representations.adapters.config.AdapterConfig;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

// The caller's part: hands the library its two beans, from the keycloak.* properties
@SpringBootApplication
@Import(ConsoleClientConfiguration.class)
public class ConsoleClientExample {

    /**
     * Bound from the keycloak.* properties after construction, so the two beans below see the
     * filled-in values such as auth-server-url, realm, resource and credentials.
     */
    @Bean
    @ConfigurationProperties("keycloak")
    public AdapterConfig adapterConfig() {
        return new AdapterConfig();
    }

    @Bean
    public KeycloakDeployment keycloakDeployment(AdapterConfig config) {
        return KeycloakDeploymentBuilder.build(config);
    }

    /**
     * Client-credentials login: resource serves as the client id and credentials.secret as the
     * secret, cast to String because the map holds Objects.
     */
    @Bean
    public Keycloak keycloak(AdapterConfig config) {
        return KeycloakBuilder.builder()
                .serverUrl(config.getAuthServerUrl())
                .realm(config.getRealm())
                .grantType(OAuth2Constants.CLIENT_CREDENTIALS)
                .clientId(config.getResource())
                .clientSecret((String) config.getCredentials().get("secret"))
                .build();
    }

    // Prints the cliente of the tenant in args[0], and its module configs
    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(ConsoleClientExample.class, args);
        ConsoleClient consoleClient = context.getBean(ConsoleClient.class);
        // args[0] is required; without it this line throws before any lookup.
        ClienteDTO cliente = consoleClient.findClienteByTenant(args[0]);
        System.out.println(cliente);
        System.out.println(consoleClient.findModulosByCliente(cliente.getId()));
        context.close();
    }

}
