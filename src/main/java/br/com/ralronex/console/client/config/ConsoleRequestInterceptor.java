/*
 * Runs before each request sent by the console RestTemplate. It obtains an access token from the
 * Keycloak admin client and sets it as a bearer Authorization header. When the calling thread is
 * serving a servlet request, it also copies that request's tenant host into x-tenant-host.
 */
package br.com.ralronex.console.client.config;

import java.io.IOException;

import org.apache.commons.lang3.ObjectUtils;
import org.keycloak.admin.client.Keycloak;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class ConsoleRequestInterceptor implements ClientHttpRequestInterceptor {

    public static final String X_TENANT_HOST = "x-tenant-host";
    public static final String X_FORWARDED_HOST = "x-forwarded-host";

    private final Keycloak keycloak;

    public ConsoleRequestInterceptor(Keycloak keycloak) {
        this.keycloak = keycloak;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // grantToken is called on every outgoing request, and if it throws, the exception reaches
        // the client method before anything is sent.
        String token = keycloak.tokenManager().grantToken().getToken();
        request.getHeaders().set("authorization", "Bearer " + token);

        // Forward the tenant host of the current servlet request, if any
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // RequestContextHolder is bound to the current thread, so calls made outside a servlet
        // request get null here and go out without a tenant header.
        if (attributes != null && ServletRequestAttributes.class.isAssignableFrom(attributes.getClass())) {
            ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) attributes;
            // The order of precedence is x-tenant-host, then x-forwarded-host, then the server
            // name, so a request carrying only x-forwarded-host h sends h. An empty header value
            // is non-null and still wins.
            final String hostname = ObjectUtils.firstNonNull(servletRequestAttributes.getRequest().getHeader(X_TENANT_HOST), servletRequestAttributes.getRequest().getHeader(X_FORWARDED_HOST), servletRequestAttributes.getRequest().getServerName());
            request.getHeaders().set(X_TENANT_HOST, hostname);
        }
        return execution.execute(request, body);
    }
}
