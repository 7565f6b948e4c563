/*
 * Runs two tests, in a fixed order, on the shared EsbClient singleton for endpoint BRAVO.
 * fetchMqInfo must work as the very first call, and shutdown must then close what a consumer and a
 * producer opened. The order matters: the second test expects exactly two channels in the static
 * EsbClientChannelContainer maps, so it assumes no other channel is open when it starts.
 */
package com.dranovik.rabbitmq.client;

import com.dranovik.rabbitmq.container.EsbClientChannelContainer;
import com.dranovik.rabbitmq.utils.RabbitConnection;
import com.rabbitmq.client.Channel;
import esbstub.EsbServerStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.dranovik.rabbitmq.client.RabbitTestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A business program's first and last calls: fetchMqInfo before anything else, shutdown at the end.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RabbitMqClientLifecycleTest {

    static final Properties BRAVO = RabbitTestSupport.client("BRAVO", "bravo-secret");
    static final EsbClient CLIENT = EsbClient.getInstance;

    @BeforeAll
    static void startStub() throws Exception {
        EsbServerStub.start();
    }

    @Test
    @Order(1)
    void fetchMqInfoAsTheFirstCallAnswersTheEndpointsMqInfo() {
        // Runs before any consumer or producer call, so the answer must come without an earlier
        // login.
        String mqInfo = CLIENT.fetchMqInfo(BRAVO);

        assertNotNull(mqInfo);
        // The answer is JSON text, and the receive queue name for BRAVO's CARGO service type is
        // matched as a raw substring.
        assertTrue(mqInfo.contains("\"recvQueueName\":\"BRAVO_CARGO_RECV_QUEUE\""), mqInfo);
    }

    @Test
    @Order(2)
    void shutdownClosesTheChannelsAndLogsOut() {
        assertTrue(CLIENT.consumer(new RabbitTestSupport.Collector("CARGO", true, null), BRAVO).isBootSuccess());
        assertTrue(CLIENT.producer(unique("AWB"), BRAVO, "CGO", "AWB").isSendSuccess());
        // Copies are taken before shutdown, because shutdown may empty the container maps; the
        // copies let the checks afterwards reach the old channels and connections.
        List<Channel> channels = new ArrayList<>(EsbClientChannelContainer.MESSAGE_CONSUMER_RBMQ_CHANNEL.values());
        channels.addAll(EsbClientChannelContainer.MESSAGE_PRODUCER_RBMQ_CHANNEL.values());
        // One consumer channel plus one producer channel.
        assertEquals(2, channels.size());
        List<RabbitConnection> connections = new ArrayList<>(EsbClientChannelContainer.ENDPOINT_RABBIT_CONNECTION.values());
        assertFalse(connections.isEmpty());

        String answer = CLIENT.shutdown(BRAVO);

        // The stub's logout reports how many logins it forgot; the consumer's login and the
        // producer's login make 2.
        assertTrue(answer.contains("\"code\":\"200\"") && answer.contains("2 login(s) logged out"), answer);
        channels.forEach(channel -> assertFalse(channel.isOpen()));
        // a background upload still running may open a new connection; the ones before shutdown are gone
        connections.forEach(connection -> assertFalse(EsbClientChannelContainer.ENDPOINT_RABBIT_CONNECTION.containsValue(connection)));
    }
}
