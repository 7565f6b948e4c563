/*
 * Stand-in for the Aliyun MQ console API (a plain one, served beside the ESB server stand-in): signed form
 * posts as com.jalderix.mq.rocketmq sends them, acted out on the embedded RocketMQ broker. A request whose
 * _signature is not the one its access key's secret gives is refused.
 */
package esbstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class ConsoleApi {

    private final Settings settings;
    private final RocketSide rocket;

    ConsoleApi(Settings settings, RocketSide rocket) {
        this.settings = settings;
        this.rocket = rocket;
    }

    void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", settings.get("rocketmq").path("consolePort").asInt()), 0);
        server.createContext("/json/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        ObjectNode answer;
        try {
            Map<String, String> params = form(new String(HttpApi.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (!signed(params)) {
                status = 403;
                answer = refusal(status, "wrong access key or signature");
            } else {
                answer = answer(exchange.getRequestURI().getPath(), params);
                if (answer == null) {
                    status = 404;
                    answer = refusal(status, "no such api");
                }
            }
        } catch (Exception e) {
            status = 500;
            answer = refusal(status, e.toString());
        }
        byte[] out = Settings.JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private ObjectNode answer(String api, Map<String, String> params) throws Exception {
        String topic = params.get("topic");
        String group = params.get("groupId");
        ArrayNode data = Settings.JSON.createArrayNode();
        switch (api) {
            case "/json/region/list":
                // The region list always holds this one fixed entry here, whereas the real console
                // lists the regions it actually offers.
                data.addObject().put("regionId", "stub-local");
                break;
            case "/json/topic/create":
                rocket.createTopic(topic);
                return result(Settings.JSON.createObjectNode().put("topic", topic));
            case "/json/topic/get":
                if (rocket.topics().contains(topic)) {
                    data.addObject().put("topic", topic);
                }
                break;
            case "/json/topic/delete":
                if (rocket.deleteTopic(topic)) {
                    data.addObject().put("topic", topic);
                }
                break;
            case "/json/topic/list":
                rocket.topics().forEach(name -> data.addObject().put("topic", name));
                break;
            case "/json/group/create":
                rocket.createGroup(group);
                return result(Settings.JSON.createObjectNode().put("groupId", group));
            case "/json/group/list":
                for (String name : rocket.groups()) {
                    if (group == null || group.isEmpty() || group.equals(name)) {
                        Set<String> topics = rocket.topicsOf(name);
                        if (topics.isEmpty()) {
                            data.addObject().put("topic", "").put("producerId", name).put("consumerId", name);
                        }
                        topics.forEach(t -> data.addObject().put("topic", t).put("producerId", name).put("consumerId", name));
                    }
                }
                break;
            case "/json/consumer/resetOffset":
                rocket.resetOffset(group, topic, "1".equals(params.get("type")) ? Long.valueOf(params.get("resetTime")) : null);
                data.addObject().put("topic", topic).put("consumerId", group);
                break;
            case "/json/consumer/timespan":
                long[] span = rocket.timeSpan(topic);
                return result(Settings.JSON.createObjectNode().put("topic", topic).put("minTimeStamp", span[0]).put("maxTimeStamp", span[1]));
            default:
                return null;
        }
        return result(data);
    }

    /** The client signs the values of all other parameters in key order, a parameter without a value as "null". */
    private boolean signed(Map<String, String> params) throws Exception {
        JsonNode config = settings.get("rocketmq");
        if (!config.path("accessKey").asText().equals(params.get("_accesskey"))) {
            return false;
        }
        StringBuilder content = new StringBuilder();
        params.forEach((key, value) -> {
            if (!"_signature".equals(key)) {
                content.append(value);
            }
        });
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(config.path("secretKey").asText().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8)));
        return signature.equals(params.get("_signature"));
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> params = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static ObjectNode result(JsonNode data) {
        ObjectNode result = Settings.JSON.createObjectNode();
        result.set("data", data);
        return result;
    }

    private static ObjectNode refusal(int code, String message) {
        return Settings.JSON.createObjectNode().put("success", false).put("code", String.valueOf(code)).put("msg", message);
    }
}
