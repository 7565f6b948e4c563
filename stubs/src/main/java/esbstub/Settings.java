/*
 * Stand-in for the ESB server: its settings (esb-server.json) and what it computes from them.
 */
package esbstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class Settings {

    static final ObjectMapper JSON = new ObjectMapper();

    static final String RABBITMQ = "RABBITMQ";
    static final String ROCKETMQ = "ROCKETMQ";

    private final JsonNode root;

    private Settings(JsonNode root) {
        this.root = root;
    }

    static Settings load(String file) throws IOException {
        try (InputStream in = file == null ? Settings.class.getResourceAsStream("/esb-server.json") : new FileInputStream(file)) {
            return new Settings(JSON.readTree(in));
        }
    }

    JsonNode get(String name) {
        return root.path(name);
    }

    int httpPort() {
        return root.path("httpPort").asInt();
    }

    boolean checkPassword(String endpoint, String password) {
        JsonNode expected = root.path("endpoints").get(endpoint);
        return expected != null && expected.asText().equals(password);
    }

    List<String> endpoints() {
        List<String> names = new ArrayList<>();
        root.path("endpoints").fieldNames().forEachRemaining(names::add);
        return names;
    }

    /** @return RABBITMQ or ROCKETMQ, or null for an unknown service type */
    String mqType(String serviceType) {
        JsonNode type = root.path("serviceTypes").get(serviceType == null ? "" : serviceType);
        return type == null ? null : type.asText();
    }

    List<String> serviceTypes(String mqType) {
        List<String> names = new ArrayList<>();
        root.path("serviceTypes").fields().forEachRemaining(e -> {
            if (e.getValue().asText().equals(mqType)) {
                names.add(e.getKey());
            }
        });
        return names;
    }

    static String sendQueue(String endpoint, String serviceType) {
        return endpoint + "_" + serviceType + "_SEND_QUEUE";
    }

    static String recvQueue(String endpoint, String serviceType) {
        return endpoint + "_" + serviceType + "_RECV_QUEUE";
    }

    static String exchange(String endpoint, String serviceType) {
        return endpoint + "_" + serviceType + "_EXCHANGE";
    }

    static String topic(String serviceType) {
        return serviceType + "_TOPIC";
    }

    String nameServer() {
        return "127.0.0.1:" + root.path("rocketmq").path("nameServerPort").asInt();
    }

    /** The MQ information of an endpoint for one service type, as the SDK's MqInfoDto. */
    ObjectNode mqInfo(String endpoint, String serviceType) {
        ObjectNode info = JSON.createObjectNode();
        info.put("requestControl", root.path("requestControl").asLong());
        if (RABBITMQ.equals(mqType(serviceType))) {
            JsonNode rabbit = root.path("rabbitmq");
            return info.put("userName", rabbit.path("userName").asText())
                    .put("password", rabbit.path("password").asText())
                    .put("hostName", rabbit.path("host").asText())
                    .put("port", rabbit.path("port").asText())
                    .put("rbMqExchange", exchange(endpoint, serviceType))
                    .put("rbMqExchangeType", "direct")
                    .put("sendQueueName", sendQueue(endpoint, serviceType))
                    .put("recvQueueName", recvQueue(endpoint, serviceType))
                    .put("msgLength", root.path("maxMessageSize").asLong());
        }
        JsonNode rocket = root.path("rocketmq");
        Set<String> bySql = new LinkedHashSet<>();
        bySql.add("'" + endpoint + "_P2P'");
        for (JsonNode route : routes(serviceType)) {
            for (JsonNode receiver : route.path("receivers")) {
                if (receiver.asText().equals(endpoint)) {
                    bySql.add("'" + route.path("sender").asText() + "_" + route.path("category").asText() + "'");
                }
            }
        }
        return info.put("accessKey", rocket.path("accessKey").asText())
                .put("secretKey", rocket.path("secretKey").asText())
                .put("onsAddr", nameServer())
                .put("producerId", "GID_P_" + endpoint + "_" + serviceType)
                .put("consumerId", "GID_C_" + endpoint + "_" + serviceType)
                .put("consumerTopic", topic(serviceType))
                .put("consumerBySql", "(" + String.join(",", bySql) + ")")
                .put("consoleAddress", "http://127.0.0.1:" + rocket.path("consolePort").asInt());
    }

    /** What a RocketMQ producer needs to send on a service type, as the SDK's AliServiceTypeMsgDto. */
    ObjectNode aliServiceTypeMsg(String endpoint, String serviceType) {
        ObjectNode dto = JSON.createObjectNode().put("endPoint", endpoint).put("serviceType", serviceType);
        ObjectNode topics = dto.putObject("msgTopicMap");
        ObjectNode categories = dto.putObject("stypCategoryMap");
        for (JsonNode route : routes(serviceType)) {
            String styp = route.path("styp").asText();
            categories.put(styp, route.path("category").asText());
            if (route.path("sender").asText().equals(endpoint)) {
                topics.putObject(styp).put("topic", topic(serviceType));
            }
        }
        dto.set("typeProducerMappingMap", typeMapping(ROCKETMQ));
        dto.set("shardingKeyMap", root.path("shardingKeys"));
        return dto;
    }

    private List<JsonNode> routes(String serviceType) {
        List<JsonNode> routes = new ArrayList<>();
        root.path("routes").forEach(route -> {
            if (route.path("serviceType").asText().equals(serviceType)) {
                routes.add(route);
            }
        });
        return routes;
    }

    /** The routes on which an endpoint may send, as the SDK's ReloadRoueRulesDto. */
    ObjectNode routeRules(String endpoint) {
        ObjectNode dto = JSON.createObjectNode().put("endpoint", endpoint);
        ObjectNode rules = dto.putObject("routeRules");
        ObjectNode attrs = dto.putObject("mqQueueAttrs");
        for (JsonNode route : root.path("routes")) {
            if (route.path("sender").asText().equals(endpoint)) {
                String styp = route.path("styp").asText();
                rules.set(styp, route.path("receivers"));
                attrs.putObject(styp)
                        .put("sendPriority", route.path("sendPriority").asText())
                        .put("recvPriority", route.path("recvPriority").asText())
                        .put("sendExpiration", route.path("sendExpiration").asLong())
                        .put("recvExpiration", route.path("recvExpiration").asLong());
            }
        }
        return dto;
    }

    /**
     * The receivers of a message: those the sender's route names for the STYP in that service type,
     * only the RCVR when the message names one.
     */
    List<String> receivers(String serviceType, String sender, String styp, String rcvr) {
        List<String> receivers = new ArrayList<>();
        for (JsonNode route : routes(serviceType)) {
            if (route.path("sender").asText().equals(sender) && route.path("styp").asText().equals(styp)) {
                for (JsonNode receiver : route.path("receivers")) {
                    if (rcvr == null || rcvr.isEmpty() || receiver.asText().equalsIgnoreCase(rcvr)) {
                        receivers.add(receiver.asText());
                    }
                }
            }
        }
        return receivers;
    }

    /** TYPE to producer information for the service types of one MQ type. */
    ObjectNode typeMapping(String mqType) {
        ObjectNode mapping = JSON.createObjectNode();
        root.path("types").fields().forEachRemaining(e -> {
            String serviceType = e.getValue().path("serviceType").asText();
            if (mqType.equals(mqType(serviceType))) {
                ObjectNode producer = mapping.putObject(e.getKey()).put("serviceType", serviceType).put("msgPriTag", e.getKey());
                if (RABBITMQ.equals(mqType)) {
                    producer.put("isRequest", e.getValue().path("isRequest").asText());
                } else {
                    producer.put("topic", topic(serviceType));
                }
            }
        });
        return mapping;
    }

    static String between(String text, String open, String close) {
        int start = text.indexOf(open);
        int end = start < 0 ? -1 : text.indexOf(close, start + open.length());
        return end < 0 ? null : text.substring(start + open.length(), end);
    }
}
