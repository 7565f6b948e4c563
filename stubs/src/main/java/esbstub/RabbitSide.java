/*
 * Stand-in for the ESB server: its RabbitMQ work. Declares what the SDK publishes to or binds and never
 * declares, routes each sender's messages to the receivers' queues, records the SDK's logs and keep-alives,
 * answers route-rule reload requests and publishes the max message size notice.
 */
package esbstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RabbitSide {

    private static final Logger log = LoggerFactory.getLogger(RabbitSide.class);

    static final String ERROR_LOG_QUEUE = "ESB_ERROR_LOG_SEND_QUEUE";
    static final String MESSAGE_LOG_QUEUE = "ESB_MESSAGE_LOG_SEND_QUEUE";
    static final String KEEP_ALIVE_QUEUE = "ESB_KEEP_ALIVE_SEND_QUEUE";
    static final String RELOAD_EXCHANGE = "ESB_RELOAD_ROUTE_RULES_EXCHANGE";
    static final String RELOAD_QUEUE = "ESB_RELOAD_ROUTE_RULES_SEND_QUEUE";
    static final String RESPONSE_EXCHANGE = "SDK_CLIENT_RESPONSE_EXCHANGE";
    static final String NOTICE_EXCHANGE = "SDK_NOTICE_EXCHANGE";
    static final String NOTICE_QUEUE = "SDK_NOTICE_RECV_QUEUE";
    static final String MAXSIZE_TAG = "SDK_NOTICE_MESSAGE_MAXSIZE_TAG";

    private final Settings settings;
    private Connection connection;
    private Channel noticeChannel;

    RabbitSide(Settings settings) {
        this.settings = settings;
    }

    void start() throws Exception {
        JsonNode config = settings.get("rabbitmq");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(config.path("host").asText());
        factory.setPort(config.path("port").asInt());
        factory.setUsername(config.path("userName").asText());
        factory.setPassword(config.path("password").asText());
        connection = factory.newConnection("ESB_SERVER_STUB");

        Channel channel = connection.createChannel();
        for (String queue : new String[]{ERROR_LOG_QUEUE, MESSAGE_LOG_QUEUE, KEEP_ALIVE_QUEUE, RELOAD_QUEUE, NOTICE_QUEUE}) {
            channel.queueDeclare(queue, true, false, false, null);
        }
        channel.exchangeDeclare(RELOAD_EXCHANGE, "topic", true);
        channel.queueBind(RELOAD_QUEUE, RELOAD_EXCHANGE, "#");
        channel.exchangeDeclare(RESPONSE_EXCHANGE, "topic", true);
        channel.exchangeDeclare(NOTICE_EXCHANGE, "fanout", true);
        channel.queueBind(NOTICE_QUEUE, NOTICE_EXCHANGE, MAXSIZE_TAG);
        for (String serviceType : settings.serviceTypes(Settings.RABBITMQ)) {
            for (String endpoint : settings.endpoints()) {
                String sendQueue = Settings.sendQueue(endpoint, serviceType);
                channel.queueDeclare(sendQueue, true, false, false, null);
                channel.queueDeclare(Settings.recvQueue(endpoint, serviceType), true, false, false, null);
                channel.exchangeDeclare(Settings.exchange(endpoint, serviceType), "direct", true);
                channel.queueBind(sendQueue, Settings.exchange(endpoint, serviceType), sendQueue);
                consume(sendQueue, false, (ch, delivery) -> route(ch, delivery, serviceType, endpoint));
            }
        }
        consume(ERROR_LOG_QUEUE, true, (ch, delivery) -> log.info("error log: {}", text(delivery)));
        consume(MESSAGE_LOG_QUEUE, true, (ch, delivery) -> log.info("message log: {}", text(delivery)));
        consume(KEEP_ALIVE_QUEUE, true, (ch, delivery) -> log.info("keep-alive: {}", text(delivery)));
        consume(RELOAD_QUEUE, true, this::answerReload);
        noticeChannel = connection.createChannel();
    }

    /** Publishes the configured max message size to the SDKs' notice queue. */
    synchronized void publishMaxMessageSize() {
        try {
            String size = settings.get("maxMessageSize").asText();
            noticeChannel.basicPublish(NOTICE_EXCHANGE, MAXSIZE_TAG, null, size.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.warn("failed to publish the max message size notice", e);
        }
    }

    private void route(Channel channel, Delivery delivery, String serviceType, String sender) throws IOException {
        String message = text(delivery);
        String styp = Settings.between(message, "<STYP>", "</STYP>");
        String rcvr = Settings.between(message, "<RCVR>", "</RCVR>");
        List<String> receivers = settings.receivers(serviceType, sender, styp, rcvr);
        for (String receiver : receivers) {
            channel.basicPublish("", Settings.recvQueue(receiver, serviceType), delivery.getProperties(), delivery.getBody());
        }
        log.info("{} message {} from {} (STYP {}) routed to {}", serviceType, delivery.getProperties().getMessageId(), sender, styp, receivers);
        channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
    }

    private void answerReload(Channel channel, Delivery delivery) throws IOException {
        JsonNode request = Settings.JSON.readTree(delivery.getBody());
        String endpoint = request.path("endpoint").asText();
        ObjectNode answer = settings.routeRules(endpoint).put("queueName", request.path("queueName").asText());
        channel.basicPublish(RESPONSE_EXCHANGE, endpoint + "_ESB_RELOAD_ROUTE_RULES_RECV_QUEUE", null, Settings.JSON.writeValueAsBytes(answer));
        log.info("route rules of {} sent", endpoint);
    }

    private void consume(String queue, boolean autoAck, Handler handler) throws IOException {
        Channel channel = connection.createChannel();
        channel.basicConsume(queue, autoAck, (tag, delivery) -> {
            try {
                handler.handle(channel, delivery);
            } catch (Exception e) {
                log.warn("failed to handle a message of {}", queue, e);
            }
        }, tag -> { });
    }

    private static String text(Delivery delivery) {
        return new String(delivery.getBody(), StandardCharsets.UTF_8);
    }

    private interface Handler {
        void handle(Channel channel, Delivery delivery) throws Exception;
    }
}
