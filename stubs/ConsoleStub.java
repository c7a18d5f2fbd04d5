// Stand-in for the console service and Keycloak's token endpoint, for the tests and the example only:
// not the real servers. It answers from a JSON file (stubs/console.json).

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

@RequiredArgsConstructor
public class ConsoleStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode data;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("ConsoleStub on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, String dataFile) throws IOException {
        ConsoleStub stub = new ConsoleStub(MAPPER.readTree(new File(dataFile)));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/realms/" + stub.data.path("realm").asText(), stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        JsonNode answer = MissingNode.getInstance();
        int status = 401;
        // Any request to the token path gets a fresh token here, whatever its method, grant type
        // or client credentials, unlike Keycloak, which checks the client and grant and rejects
        // bad ones with an error response; the token is a random UUID, not Keycloak's signed JWT.
        if (path.equals("/protocol/openid-connect/token")) {
            String token = UUID.randomUUID().toString();
            tokens.add("Bearer " + token);
            // The stub keeps every issued token valid for good even though it reports expires_in
            // 300, whereas Keycloak's access tokens stop working once they expire.
            answer = MAPPER.createObjectNode().put("access_token", token).put("expires_in", 300).put("token_type", "Bearer");
            status = 200;
        } else if (tokens.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer = answer(path, query(exchange.getRequestURI().getRawQuery()));
            status = answer.isMissingNode() ? 404 : 200;
        }
        byte[] body = answer.isMissingNode() ? new byte[0] : MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonNode answer(String path, Map<String, String> query) {
        Matcher p;
        if ((p = match(path, "/cliente/por-tenant/([^/]+)")) != null) {
            return dto(find(clientes(), "tenant", p.group(1)));
        }
        if ((p = match(path, "/cliente/por-tenant/([^/]+)/modulo-config/([^/]+)(/usuario/([^/]+))?")) != null) {
            JsonNode cliente = find(clientes(), "tenant", p.group(1));
            boolean doCliente = p.group(3) == null || !find(stream(cliente.path("usuarios")), "id", p.group(4)).isMissingNode();
            return doCliente ? find(configs(cliente), "modulo", modulo(p.group(2))) : MissingNode.getInstance();
        }
        if ((p = match(path, "/cliente/ativos/modulo-config/([^/]+)")) != null) {
            String modulo = modulo(p.group(1));
            return array(clientes().filter(cliente -> cliente.path("ativo").asBoolean()).flatMap(this::configs)
                    .filter(config -> config.path("modulo").asText().equals(modulo)));
        }
        if ((p = match(path, "/cliente/([^/]+)(/modulo-config)?")) != null) {
            JsonNode cliente = find(clientes(), "id", p.group(1));
            return p.group(2) == null || cliente.isMissingNode() ? dto(cliente) : array(configs(cliente));
        }
        if ((p = match(path, "/usuario/([^/]+)/entidades/([^/]+)/modulos/([^/]+)/roles")) != null) {
            JsonNode usuario = find(usuarios(), "id", p.group(1));
            return usuario.isMissingNode() ? usuario : MAPPER.createObjectNode()
                    .set("roles", array(stream(usuario.path("roles").path(p.group(2)).path(p.group(3)))));
        }
        if (path.equals("/usuario")) {
            return usuarios(query, u -> "true".equals(query.get("showDisable")) || u.path("enabled").asBoolean(), false);
        }
        if (path.equals("/usuario/usuarios-entidade-role")) {
            return usuarios(query, u -> stream(u.path("roles").path(query.get("entidadeId")).path(query.get("modulo")))
                    .anyMatch(role -> role.asText().equals(query.get("role"))), true);
        }
        if ((p = match(path, "/usuario/([^/]+)")) != null) {
            return dto(find(usuarios(), "id", p.group(1)));
        }
        return MissingNode.getInstance();
    }

    // A Page, or a Slice, of the users that pass the filter and the search
    private JsonNode usuarios(Map<String, String> query, Predicate<JsonNode> filtro, boolean slice) {
        String search = query.getOrDefault("search", "").toLowerCase();
        List<JsonNode> found = usuarios().filter(filtro)
                .filter(u -> Stream.of("nome", "username", "email")
                        .anyMatch(field -> u.path(field).asText().toLowerCase().contains(search)))
                .collect(Collectors.toList());
        long page = Long.parseLong(query.get("page"));
        long size = Long.parseLong(query.get("size"));
        ObjectNode result = MAPPER.createObjectNode().put("page", page).put("size", size);
        result.set("content", array(found.stream().skip(page * size).limit(size).map(this::dto)));
        return slice ? result.put("hasNext", found.size() > (page + 1) * size) : result.put("totalElements", found.size());
    }

    private Stream<JsonNode> clientes() {
        return stream(data.path("clientes"));
    }

    private Stream<JsonNode> usuarios() {
        return clientes().flatMap(cliente -> stream(cliente.path("usuarios")));
    }

    private Stream<JsonNode> configs(JsonNode cliente) {
        return stream(cliente.path("modulos")).map(config -> config.<ObjectNode>deepCopy().set("idCliente", cliente.path("id")));
    }

    private String modulo(String codigo) {
        return data.path("modulos").path(codigo).asText();
    }

    private static JsonNode find(Stream<JsonNode> nodes, String field, String value) {
        return nodes.filter(node -> node.path(field).asText().equals(value)).findFirst().orElse(MissingNode.getInstance());
    }

    private JsonNode dto(JsonNode node) {
        return node.isObject() ? node.<ObjectNode>deepCopy().without(List.of("modulos", "usuarios", "roles")) : node;
    }

    private static JsonNode array(Stream<JsonNode> nodes) {
        return MAPPER.createArrayNode().addAll(nodes.collect(Collectors.toList()));
    }

    private static <T> Stream<T> stream(Iterable<T> iterable) {
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    private static Matcher match(String path, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(path);
        return matcher.matches() ? matcher : null;
    }

    private static Map<String, String> query(String text) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

}
