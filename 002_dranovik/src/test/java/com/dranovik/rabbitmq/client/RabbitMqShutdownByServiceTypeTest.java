/*
 * Starts the stub with a copy of its shipped settings in which the RATE route has the non-numeric
 * sendPriority "high". It then runs two ordered tests for endpoint ALPHA. The first expects a send
 * on that route to fail with state 700. The second opens a CARGO consumer and CARGO and BAGGAGE
 * producers, then shuts down one side or service type per call. It checks the keep-alive records
 * after the first call and the connections after the last.
 */
package com.dranovik.rabbitmq.client;

import com.dranovik.esb.constants.LogoutType;
import com.dranovik.esb.container.SdkDataBaseContainer;
import com.dranovik.esb.dto.ProducerSendResult;
import com.dranovik.rabbitmq.container.EsbClientChannelContainer;
import com.dranovik.rabbitmq.utils.RabbitConnection;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import esbstub.EsbServerStub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.RunnableScheduledFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.dranovik.rabbitmq.client.RabbitTestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Endpoint ALPHA against the shipped settings, but with a CARGO route (RATE) whose send priority is not a number:
 * a send that fails while publishing, then shutdown of one service type and one side at a time.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RabbitMqShutdownByServiceTypeTest {

    static final Properties ALPHA = RabbitTestSupport.client("ALPHA", "alpha-secret");
    static final EsbClient CLIENT = EsbClient.getInstance;

    @BeforeAll
    static void startStubWithABadPriority() throws Exception {
        ObjectMapper json = new ObjectMapper();
        ObjectNode settings = (ObjectNode) json.readTree(EsbServerStub.class.getResource("/esb-server.json"));
        // Changes only the routes whose styp is RATE; every other route keeps its shipped values.
        settings.get("routes").forEach(route -> {
            if ("RATE".equals(route.get("styp").asText())) {
                ((ObjectNode) route).put("sendPriority", "high");
            }
        });
        // The changed settings go to a temporary file that start(path) loads; deleteOnExit removes
        // the file when the JVM exits.
        File file = File.createTempFile("esb-server", ".json");
        file.deleteOnExit();
        json.writeValue(file, settings);
        EsbServerStub.start(file.getPath());
    }

    @Test
    @Order(1)
    void sendThatFailsWhilePublishingIsAFailedResult() {
        // RATE is the route with the bad priority, so the send gets past login and fails while
        // publishing.
        ProducerSendResult result = CLIENT.producer(unique("RATE"), ALPHA, "CGO", "RATE");

        assertFalse(result.isSendSuccess());
        assertEquals("700", result.getSendState());
    }

    @Test
    @Order(2)
    void shutdownClosesOnlyTheSideAndServiceTypeAsked() {
        assertTrue(CLIENT.consumer(new RabbitTestSupport.Collector("CARGO", true, null), ALPHA).isBootSuccess());
        assertTrue(CLIENT.producer(unique("AWB"), ALPHA, "CGO", "AWB").isSendSuccess());
        assertTrue(CLIENT.producer(unique("BTM"), ALPHA, "BAG", "BTM").isSendSuccess());
        // Copied before any shutdown, so the final check can still refer to the connections that
        // existed.
        List<RabbitConnection> connections = new ArrayList<>(EsbClientChannelContainer.ENDPOINT_RABBIT_CONNECTION.values());
        assertFalse(connections.isEmpty());

        // Stopping only CARGO's SEND side must leave CARGO's receive keep-alive task in its map
        // and still scheduled, while the send record for CARGO is gone.
        CLIENT.shutdown(ALPHA, "CARGO", LogoutType.SEND);
        RunnableScheduledFuture<?> consumerKeepAlive = SdkDataBaseContainer.KEEP_ALIVE_RECV_RECORD.get("CARGO");
        assertNotNull(consumerKeepAlive);
        assertFalse(consumerKeepAlive.isCancelled());
        assertNull(SdkDataBaseContainer.KEEP_ALIVE_SEND_RECORD.get("CARGO"));

        // This stops CARGO's receive side too, leaving BAGGAGE as the only service type still
        // running.
        CLIENT.shutdown(ALPHA, "CARGO", LogoutType.RECV);

        // BAGGAGE, with its producer only, is the last service type: shutting it down closes the connection
        CLIENT.shutdown(ALPHA, "BAGGAGE");
        // None of the connections open before the shutdowns may remain in the container.
        connections.forEach(connection -> assertFalse(EsbClientChannelContainer.ENDPOINT_RABBIT_CONNECTION.containsValue(connection)));
    }
}
