/*
 * Boots ConsoleClientExample against ConsoleStub, a local HTTP server that answers both Keycloak
 * token requests and console paths from stubs/console.json, so every id, name and order expected
 * below mirrors that file. Two tests work beneath ConsoleClient: one builds a bare context to show
 * that startup needs a KeycloakDeployment bean, and one drives the ConsoleRestTemplate's first
 * interceptor directly to read the headers it sets. Tests that bind a current request reset it at
 * the end.
 */
package br.com.ralronex.console.client;

import br.com.ralronex.console.client.config.ConsoleClientConfiguration;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.ModuloConfigDTO;
import br.com.ralronex.console.dto.UsuarioDTO;
import br.com.ralronex.console.example.ConsoleClientExample;
import br.com.ralronex.console.utils.Page;
import br.com.ralronex.console.utils.Slice;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.keycloak.admin.client.Keycloak;
import org.mockito.Mockito;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static br.com.ralronex.console.client.config.ConsoleRequestInterceptor.X_FORWARDED_HOST;
import static br.com.ralronex.console.client.config.ConsoleRequestInterceptor.X_TENANT_HOST;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

@SpringBootTest(classes = ConsoleClientExample.class)
class ConsoleClientTest {

    /**
     * Ids that must match stubs/console.json: two clientes, one usuario, and an entidade for role
     * lookups.
     */
    private static final UUID ACME = UUID.fromString("c0000000-0000-0000-0000-000000000001");
    private static final UUID BETA = UUID.fromString("c0000000-0000-0000-0000-000000000002");
    private static final UUID ANA = UUID.fromString("a0000000-0000-0000-0000-000000000001");
    private static final UUID ENTIDADE = UUID.fromString("e0000000-0000-0000-0000-000000000001");

    @Autowired
    private ConsoleClient consoleClient;

    @Autowired
    @Qualifier("ConsoleRestTemplate")
    private RestTemplate restTemplate;

    @Autowired
    private Keycloak keycloak;

    /**
     * Runs before the context is built so the stub's address can feed keycloak.auth-server-url;
     * port 0 lets the OS pick a free port, which is read back through getAddress.
     */
    @DynamicPropertySource
    static void stub(DynamicPropertyRegistry registry) throws Exception {
        // ConsoleStub lies in the unnamed package, which no named package can import
        HttpServer stub = (HttpServer) Class.forName("ConsoleStub")
                .getMethod("start", int.class, String.class).invoke(null, 0, "stubs/console.json");
        registry.add("keycloak.auth-server-url", () -> "http://localhost:" + stub.getAddress().getPort());
    }

    @Test
    void semKeycloakDeploymentOContextoFalha() {
        // Gives ConsoleClientConfiguration a RestTemplateBuilder and a mock Keycloak but, unlike
        // ConsoleClientExample, no KeycloakDeployment; startup must then fail with
        // BeanInitializationException as the root cause.
        new ApplicationContextRunner()
                .withBean(RestTemplateBuilder.class, RestTemplateBuilder::new)
                .withUserConfiguration(ConsoleClientConfiguration.class)
                .withBean(Keycloak.class, () -> Mockito.mock(Keycloak.class))
                .run(context -> assertThat(context.getStartupFailure()).hasRootCauseInstanceOf(BeanInitializationException.class));
    }

    @Test
    void cadaRequisicaoLevaOTokenEOTenantHost() throws IOException {
        // Each step removes the header that just won, so the three assertions trace the fallback
        // order: X_TENANT_HOST, then X_FORWARDED_HOST, then the server name.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setServerName("server.example");
        request.addHeader(X_FORWARDED_HOST, "forwarded.example");
        request.addHeader(X_TENANT_HOST, "tenant.example");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        assertThat(intercept().getFirst(X_TENANT_HOST)).isEqualTo("tenant.example");
        request.removeHeader(X_TENANT_HOST);
        assertThat(intercept().getFirst(X_TENANT_HOST)).isEqualTo("forwarded.example");
        request.removeHeader(X_FORWARDED_HOST);
        assertThat(intercept().getFirst(X_TENANT_HOST)).isEqualTo("server.example");
        RequestContextHolder.resetRequestAttributes();
        // With no current request no tenant header is added, but the bearer token still is;
        // HttpHeaders matches authorization case-insensitively.
        HttpHeaders headers = intercept();
        assertThat(headers).doesNotContainKey(X_TENANT_HOST);
        assertThat(headers.getFirst("authorization")).isEqualTo("Bearer " + keycloak.tokenManager().getAccessTokenString());
    }

    /**
     * Runs only the template's first interceptor on an empty mock request, with an execution that
     * returns null so nothing is sent, and returns the headers it set; the header-setting
     * interceptor must stay at index 0.
     */
    private HttpHeaders intercept() throws IOException {
        MockClientHttpRequest request = new MockClientHttpRequest();
        restTemplate.getInterceptors().get(0).intercept(request, new byte[0], (sent, body) -> null);
        return request.getHeaders();
    }

    @Test
    void chamadaRetryableTentaDeNovoAposFalha() {
        // Unstubbed header lookups on the mock return null, so the host falls back to
        // getServerName, which throws on the first call and returns server.example afterwards;
        // acme comes back only if the failed attempt is repeated.
        HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
        Mockito.when(request.getServerName()).thenThrow(IllegalStateException.class).thenReturn("server.example");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        assertThat(consoleClient.findClienteById(ACME).getTenant()).isEqualTo("acme");
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void findClientes() {
        assertThat(consoleClient.findClienteById(ACME).getTenant()).isEqualTo("acme");
        assertThat(consoleClient.findClienteByTenant("beta").getId()).isEqualTo(BETA);
    }

    @Test
    void findModulosByCliente() {
        // Configs come back in file order, each tagged by the stub with its cliente's id.
        assertThat(consoleClient.findModulosByCliente(ACME))
                .extracting(ModuloConfigDTO::getIdCliente, ModuloConfigDTO::getModulo)
                .containsExactly(tuple(ACME, Modulo.FINANCEIRO), tuple(ACME, Modulo.RECURSOS_HUMANOS));
    }

    @Test
    void findModuloConfigByTenantAndModulo() {
        // beta's RECURSOS_HUMANOS lookup finds nothing, so the stub answers 404, which the client
        // must turn into an empty Optional rather than an exception.
        assertThat(consoleClient.findModuloConfigByTenantAndModulo("beta", Modulo.FINANCEIRO))
                .hasValueSatisfying(config -> assertThat(config.getConfiguracoes()).containsEntry("moeda", "USD"));
        assertThat(consoleClient.findModuloConfigByTenantAndModulo("beta", Modulo.RECURSOS_HUMANOS)).isEmpty();
    }

    @Test
    void findModuloConfigByTenantModuloAndUser() {
        // The stub returns a user-scoped config only if the user id is among the tenant's users,
        // so ANA must be an acme user.
        assertThat(consoleClient.findModuloConfigByTenantModuloAndUser("acme", Modulo.RECURSOS_HUMANOS, ANA.toString()).getConfiguracoes())
                .containsEntry("folha", "mensal");
    }

    @Test
    void findAllModuloConfigByModuloAndClienteAtivo() {
        // Only configs of clientes marked ativo come back, in file order, so ACME and BETA are
        // both active.
        assertThat(consoleClient.findAllModuloConfigByModuloAndClienteAtivo(Modulo.FINANCEIRO))
                .extracting(ModuloConfigDTO::getIdCliente).containsExactly(ACME, BETA);
    }

    @Test
    void findAllRolesByUsuarioAndEntidadeAndModulo() {
        assertThat(consoleClient.findAllRolesByUsuarioAndEntidadeAndModulo(ANA, ENTIDADE, Modulo.FINANCEIRO).getRoles())
                .containsExactly("ADMIN", "GESTOR");
    }

    @Test
    void findUsuarioById() {
        assertThat(consoleClient.findUsuarioById(UUID.fromString("a0000000-0000-0000-0000-000000000004")))
                .extracting(UsuarioDTO::getUsername, UsuarioDTO::getEnabled).containsExactly("daniel", false);
    }

    @Test
    void findAllUsuarios() {
        // The stub matches the search case-insensitively against nome, username and email; with
        // disabled users left out, two match ACME, so page 1 of size 1 skips one and holds only
        // bruno. The second call also lists daniel, who is disabled.
        Page<UsuarioDTO> ativos = consoleClient.findAllUsuarios("ACME", 1L, 1L, false);
        assertThat(ativos.getContent()).extracting(UsuarioDTO::getUsername).containsExactly("bruno");
        assertThat(ativos.getTotalElements()).isEqualTo(2);
        assertThat(consoleClient.findAllUsuarios("ACME", 0L, 10L, true).getContent())
                .extracting(UsuarioDTO::getUsername).containsExactly("ana", "bruno", "daniel");
    }

    @Test
    void findByGroupAndEntidadeAndRole() {
        // hasNext is true because the stub reports it when more than (0 + 1) * 2 = 2 users hold
        // GESTOR for ENTIDADE in FINANCEIRO, so at least three do.
        Slice<UsuarioDTO> gestores = consoleClient.findByGroupAndEntidadeAndRole(null, ENTIDADE, "GESTOR", Modulo.FINANCEIRO, 0L, 2L);
        assertThat(gestores.getContent()).extracting(UsuarioDTO::getUsername).containsExactly("ana", "bruno");
        assertThat(gestores.getHasNext()).isTrue();
    }

}
