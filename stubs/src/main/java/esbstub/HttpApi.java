/*
 * Stand-in for the ESB server: the HTTP API the SDK calls (login, logout, MQ information, TYPE mappings).
 */
package esbstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HttpApi {

    private static final Logger log = LoggerFactory.getLogger(HttpApi.class);

    /** The SDK's codes: LOGIN_SUCCESS, USERNAME_OR_PASSWORD_ERROR, NOT_FOUND_DATA. */
    static final String SUCCESS = "200";
    static final String WRONG_PASSWORD = "502";
    static final String NOT_FOUND = "504";

    private final Settings settings;
    private final RabbitSide rabbit;

    /** endpoint to its logins, each "serviceType_methodType" */
    private final Map<String, Set<String>> logins = new ConcurrentHashMap<>();

    HttpApi(Settings settings, RabbitSide rabbit) {
        this.settings = settings;
        this.rabbit = rabbit;
    }

    void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", settings.httpPort()), 0);
        server.createContext("/v1/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        try {
            String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Object answer = answer(exchange.getRequestURI().getPath(), body);
            if (answer == null) {
                status = 404;
            }
            out = answer == null ? new byte[0] : Settings.JSON.writeValueAsBytes(answer);
        } catch (Exception e) {
            log.warn("bad request {}: {}", exchange.getRequestURI(), e.toString());
            status = 400;
            out = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(String path, String body) throws Exception {
        switch (path) {
            case "/v1/mqconnector/sysmqconnector":
                return init(Settings.JSON.readTree(body));
            case "/v1/endpoint/login":
                return login(Settings.JSON.readTree(body));
            case "/v1/endpoint/logout":
                return logout(Settings.JSON.readTree(body));
            case "/v1/channelmapping":
                return settings.typeMapping(Settings.RABBITMQ);
            case "/v1/aliproducermapping":
                return settings.typeMapping(Settings.ROCKETMQ);
            case "/v1/mqconnector/fetchmqinfo":
                return fetchMqInfo(body.trim());
            default:
                return null;
        }
    }

    private ObjectNode init(JsonNode request) {
        String endpoint = request.path("endpoint").asText();
        String serviceType = request.path("serviceType").asText();
        ObjectNode answer = Settings.JSON.createObjectNode().put("endpoint", endpoint);
        String code = check(endpoint, request.path("password").asText(), serviceType);
        answer.set("sdkResponseDto", response(code));
        if (SUCCESS.equals(code)) {
            answer.put("mqType", settings.mqType(serviceType));
            answer.set("mqInfoDto", settings.mqInfo(endpoint, serviceType));
        }
        log.info("init {} {}: {}", endpoint, serviceType, code);
        return answer;
    }

    private ObjectNode login(JsonNode request) {
        String endpoint = request.path("endpoint").asText();
        String serviceType = request.path("serviceType").asText();
        String methodType = request.path("methodType").asText();
        ObjectNode answer = Settings.JSON.createObjectNode().put("endpoint", endpoint).put("serviceType", serviceType);
        String code = check(endpoint, request.path("password").asText(), serviceType);
        answer.set("sdkResponseDto", response(code));
        log.info("login {} {} {} from {}: {}", endpoint, serviceType, methodType, request.path("sdkClientIp").asText(), code);
        if (!SUCCESS.equals(code)) {
            return answer.put("errorMsg", "login refused");
        }
        logins.computeIfAbsent(endpoint, k -> ConcurrentHashMap.newKeySet()).add(serviceType + "_" + methodType);
        answer.put("token", UUID.randomUUID().toString())
                .put("ip", request.path("sdkClientIp").asText())
                .put("mac", request.path("sdkClientMac").asText())
                .put("mqType", settings.mqType(serviceType));
        answer.set("mqInfoDto", settings.mqInfo(endpoint, serviceType));
        answer.set("reloadRoueRulesDto", settings.routeRules(endpoint));
        if (Settings.ROCKETMQ.equals(settings.mqType(serviceType))) {
            answer.set("aliServiceTypeMsgDto", settings.aliServiceTypeMsg(endpoint, serviceType));
        }
        if ("SEND".equals(methodType)) {
            rabbit.publishMaxMessageSize();
        }
        return answer;
    }

    private ObjectNode logout(JsonNode request) {
        String endpoint = request.path("endpoint").asText();
        String serviceType = request.path("serviceType").asText();
        String methodType = request.path("methodType").asText();
        ObjectNode answer = Settings.JSON.createObjectNode().put("endpoint", endpoint).put("serviceType", serviceType);
        if (!settings.checkPassword(endpoint, request.path("password").asText())) {
            answer.set("sdkResponseDto", response(WRONG_PASSWORD));
            return answer;
        }
        Set<String> endpointLogins = logins.getOrDefault(endpoint, ConcurrentHashMap.newKeySet());
        int before = endpointLogins.size();
        endpointLogins.removeIf(login -> serviceType.isEmpty()
                || login.equals(serviceType + "_" + methodType)
                || ("ALL".equals(methodType) && login.startsWith(serviceType + "_")));
        int forgotten = before - endpointLogins.size();
        log.info("logout {} {} {}: {} login(s) forgotten", endpoint, serviceType, methodType, forgotten);
        answer.set("sdkResponseDto", response(SUCCESS).put("desc", forgotten + " login(s) logged out"));
        return answer;
    }

    private ObjectNode fetchMqInfo(String endpoint) {
        if (!settings.endpoints().contains(endpoint)) {
            return null;
        }
        ObjectNode answer = Settings.JSON.createObjectNode();
        settings.get("serviceTypes").fieldNames().forEachRemaining(serviceType -> answer.set(serviceType, settings.mqInfo(endpoint, serviceType)));
        return answer;
    }

    private String check(String endpoint, String password, String serviceType) {
        if (!settings.checkPassword(endpoint, password)) {
            return WRONG_PASSWORD;
        }
        return settings.mqType(serviceType) == null ? NOT_FOUND : SUCCESS;
    }

    private static ObjectNode response(String code) {
        String desc = SUCCESS.equals(code) ? "success" : WRONG_PASSWORD.equals(code) ? "wrong endpoint or password" : "unknown service type";
        return Settings.JSON.createObjectNode().put("code", code).put("desc", desc);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
