/*
 * Calls the console REST endpoints under the Keycloak realm URL, one GET per method. Each method
 * appends a path template to baseUrl, expands its arguments into it, sends the URI through the
 * shared RestTemplate with the JSON headers from buildHeaders, and returns the deserialized body,
 * which is null when the reply has none. The Authorization and tenant headers are added by the
 * interceptor attached to the RestTemplate in ConsoleClientConfiguration. Methods marked
 * @Retryable are retried by Spring Retry when they throw, which needs the instance to be a Spring
 * bean with @EnableRetry active.
 */
package br.com.ralronex.console.client;

import br.com.ralronex.console.dto.ClienteDTO;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.ModuloConfigDTO;
import br.com.ralronex.console.dto.RolesUsuarioDTO;
import br.com.ralronex.console.dto.UsuarioDTO;
import br.com.ralronex.console.utils.Page;
import br.com.ralronex.console.utils.Slice;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.annotation.Retryable;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
public class ConsoleClientImpl implements ConsoleClient {

    /**
     * Fixed at construction, and every endpoint path is appended to it, so a different realm needs
     * a new instance.
     */
    private final String baseUrl;
    private final RestTemplate restTemplate;

    public ConsoleClientImpl(final String keycloakUrl, final String realm, final RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
        // For an auth server base URL A and realm R this yields A/realms/R.
        this.baseUrl = String.format("%s/realms/%s", keycloakUrl, realm);
    }

    @Override
    @Retryable
    public ClienteDTO findClienteById(UUID idCliente) {
        URI uri = UriComponentsBuilder
                .fromHttpUrl(baseUrl)
                .path("/cliente/{id}")
                .buildAndExpand(idCliente.toString())
                .toUri();
        // With RestTemplate's default error handler, a 4xx or 5xx reply throws rather than
        // returning null, and @Retryable then repeats the call.
        return restTemplate
                .exchange(uri, HttpMethod.GET, buildHeaders(), ClienteDTO.class)
                .getBody();
    }

    @Override
    public ClienteDTO findClienteByTenant(final String tenant) {
        // The tenant is spliced into a String URL, which RestTemplate expands and encodes as a URI
        // template itself. This method has no @Retryable, so a failure surfaces on the first
        // attempt.
        String url = String.format("%s/cliente/por-tenant/%s", this.baseUrl, tenant);
        return restTemplate
                .exchange(url, HttpMethod.GET, buildHeaders(), ClienteDTO.class)
                .getBody();
    }

    @Override
    @Retryable
    public List<ModuloConfigDTO> findModulosByCliente(UUID idCliente) {
        URI uri = UriComponentsBuilder
                .fromHttpUrl(baseUrl)
                .path("/cliente/{id}/modulo-config")
                .buildAndExpand(idCliente.toString())
                .toUri();
        // The anonymous ParameterizedTypeReference subclass keeps the List<ModuloConfigDTO>
        // element type at runtime, so the JSON array is read into DTOs rather than generic maps.
        return restTemplate
                .exchange(uri, HttpMethod.GET, buildHeaders(), new ParameterizedTypeReference<List<ModuloConfigDTO>>() {
                })
                .getBody();
    }

    @Override
    @Retryable
    public Optional<ModuloConfigDTO> findModuloConfigByTenantAndModulo(final String tenant, final Modulo modulo) {
        URI uri = UriComponentsBuilder
                .fromHttpUrl(baseUrl)
                .path("/cliente/por-tenant/{id}/modulo-config/{modulo}")
                .buildAndExpand(tenant, modulo.getCodigo())
                .toUri();
        try {
            ResponseEntity<ModuloConfigDTO> response = restTemplate.exchange(uri, HttpMethod.GET, buildHeaders(), ModuloConfigDTO.class);
            return Optional.ofNullable(response.getBody());
        } catch (HttpClientErrorException ex) {
            // The exception also follows the three placeholders, so SLF4J logs its stack trace as
            // well as the message.
            log.warn("Client error ao recuperar dados do tenant [{}:{}]. {}", tenant, modulo, ex.getMessage(), ex);
            switch (ex.getStatusCode()) {
                case NOT_FOUND:
                case BAD_REQUEST:
                    return Optional.empty();
                default:
                    throw ex;
            }
        }
    }

    @Override
    @Retryable
    public ModuloConfigDTO findModuloConfigByTenantModuloAndUser(String clienteTenant, Modulo modulo, final String idUser) {
        URI uri = UriComponentsBuilder
                .fromHttpUrl(baseUrl)
                .path("/cliente/por-tenant/{id}/modulo-config/{modulo}/usuario/{idUsuario}")
                .buildAndExpand(clienteTenant, modulo.getCodigo(), idUser)
                .toUri();
        return restTemplate
                .exchange(uri, HttpMethod.GET, buildHeaders(), ModuloConfigDTO.class)
                .getBody();
    }

    @Override
    @Retryable
    public List<ModuloConfigDTO> findAllModuloConfigByModuloAndClienteAtivo(Modulo modulo) {
        URI uri = UriComponentsBuilder
                .fromHttpUrl(baseUrl)
                .path("/cliente/ativos/modulo-config/{modulo}")
                .buildAndExpand(modulo.getCodigo())
                .toUri();
        return restTemplate
                .exchange(uri, HttpMethod.GET, buildHeaders(), new ParameterizedTypeReference<List<ModuloConfigDTO>>() {
                })
                .getBody();
    }

    @Override
    @Retryable
    public RolesUsuarioDTO findAllRolesByUsuarioAndEntidadeAndModulo(UUID idUsuario, UUID idEntidade, Modulo modulo) {
        URI uri = UriComponentsBuilder
                .fromHttpUrl(baseUrl)
                .path("/usuario/{id}/entidades/{entidadeId}/modulos/{modulo}/roles")
                .buildAndExpand(idUsuario, idEntidade, modulo)
                .toUri();
        return restTemplate
                .exchange(uri, HttpMethod.GET, buildHeaders(), RolesUsuarioDTO.class)
                .getBody();
    }

    @Override
    @Retryable
    public UsuarioDTO findUsuarioById(UUID idUsuario) {
        URI uri = UriComponentsBuilder
                .fromHttpUrl(baseUrl)
                .path("/usuario/{id}")
                .buildAndExpand(idUsuario)
                .toUri();
        return restTemplate
                .exchange(uri, HttpMethod.GET, buildHeaders(), UsuarioDTO.class)
                .getBody();
    }

    @Override
    @Retryable
    public Page<UsuarioDTO> findAllUsuarios(String search, Long page, Long size, Boolean showDisable) {

        // search is added as the placeholder "{search}" and filled in by buildAndExpand only after
        // encode(), so its value is encoded strictly: "a&b" becomes search=a%26b instead of
        // starting a new parameter. page, size and showDisable are written literally, and toString
        // is called on them, so they must be non-null.
        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        queryParams.add("search", "{search}");
        queryParams.add("page", page.toString());
        queryParams.add("size", size.toString());
        queryParams.add("showDisable", showDisable.toString());

        URI uri = UriComponentsBuilder
                .fromHttpUrl(baseUrl)
                .path("/usuario")
                .queryParams(queryParams)
                .encode().buildAndExpand(search)
                .toUri();

        return restTemplate
                .exchange(uri, HttpMethod.GET, buildHeaders(), new ParameterizedTypeReference<Page<UsuarioDTO>>() {
                })
                .getBody();
    }

    @Override
    @Retryable
    public Slice<UsuarioDTO> findByGroupAndEntidadeAndRole(String search, UUID entidadeId,
                                                           String role, Modulo modulo,
                                                           Long page, Long size) {

        MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<>();
        // The placeholders are bound by position: buildAndExpand(search, role) fills {search} and
        // then {role} in the order they were added, so reordering these add calls would swap the
        // two values.
        queryParams.add("search", "{search}");
        queryParams.add("entidadeId", entidadeId.toString());
        queryParams.add("role", "{role}");
        // As in the roles lookup, modulo is sent via toString() rather than getCodigo().
        queryParams.add("modulo", modulo.toString());
        queryParams.add("page", page.toString());
        queryParams.add("size", size.toString());

        URI uri = UriComponentsBuilder
                .fromHttpUrl(baseUrl)
                .path("/usuario/usuarios-entidade-role")
                .queryParams(queryParams)
                .encode().buildAndExpand(search, role)
                .toUri();

        return restTemplate.exchange(
                uri,
                HttpMethod.GET,
                buildHeaders(),
                new ParameterizedTypeReference<Slice<UsuarioDTO>>() {
                }).getBody();
    }

    /**
     * Builds a fresh HttpEntity with no body for each call, carrying only Content-Type and Accept
     * set to JSON. The type parameter lets the same entity fit every exchange call.
     */
    private <T> HttpEntity<T> buildHeaders() {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        return new HttpEntity<T>(headers);
    }

}
