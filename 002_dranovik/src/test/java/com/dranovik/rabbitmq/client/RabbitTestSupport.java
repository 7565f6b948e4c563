package com.dranovik.rabbitmq.client;

import com.dranovik.rabbitmq.listener.AbstractMessageListener;

import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the RabbitMQ client's tests share: a business program's settings for an endpoint of the
 * ESB server stand-in's shipped settings, messages, and a listener that keeps what it gets.
 */
final class RabbitTestSupport {

    private RabbitTestSupport() {
    }

    /**
     * Sets just these five keys; tests change single entries afterwards, such as the port in the
     * unreachable-server case.
     */
    static Properties client(String endpoint, String password) {
        Properties properties = new Properties();
        properties.setProperty("ESB_SDK_CLIENT_ENDPOINT", endpoint);
        properties.setProperty("ESB_SDK_CLIENT_PASSWORD", password);
        properties.setProperty("ESB_SDK_SERVER_IP", "127.0.0.1");
        properties.setProperty("ESB_SDK_SERVER_PORT", "18880");
        properties.setProperty("ESB_SDK_CLIENT_VERSION", "v1.0.28");
        return properties;
    }

    static String message(String sndr, String type, String styp, String rcvr, String body) {
        // SEQN and DDTM are fixed, and only MGID is random, so two calls with the same arguments
        // still give different texts.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MSG><META><SNDR>" + sndr + "</SNDR><RCVR>" + rcvr
                + "</RCVR><SEQN>1</SEQN><DDTM>20261210120000000</DDTM><TYPE>" + type + "</TYPE><STYP>" + styp
                + "</STYP><MGID>" + UUID.randomUUID() + "</MGID></META>" + body + "</MSG>";
    }

    /**
     * unique("AWB") gives <AWB>, a random UUID and </AWB>, a body that count can find once per
     * send.
     */
    static String unique(String prefix) {
        return "<" + prefix + ">" + UUID.randomUUID() + "</" + prefix + ">";
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 20 s, then asserts once more, so a timeout fails with the
        // given description.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /**
     * Keeps every message; answers false once for each message that contains {@code nackOnce}, throws for each
     * that contains {@code <THROW/>}.
     */
    static class Collector extends AbstractMessageListener {
        /**
         * A copy-on-write list lets the test thread read it while deliveries are being appended.
         */
        final List<String> received = new CopyOnWriteArrayList<>();
        private final String nackOnce;

        Collector(String serviceType, boolean autoAck, String nackOnce) {
            super(serviceType, autoAck);
            this.nackOnce = nackOnce;
        }

        @Override
        public Boolean handleMessage(String msg) throws Exception {
            // The message is recorded before any throw or refusal, so failed and refused
            // deliveries are counted too.
            received.add(msg);
            if (msg.contains("<THROW/>")) {
                throw new Exception("listener failure");
            }
            // count(msg) == 1 holds only on the first arrival of this exact text. With nackOnce
            // "<AWB>", the first delivery returns false and an identical second delivery returns
            // true.
            return !(nackOnce != null && msg.contains(nackOnce) && count(msg) == 1);
        }

        long count(String text) {
            return received.stream().filter(m -> m.contains(text)).count();
        }
    }
}
