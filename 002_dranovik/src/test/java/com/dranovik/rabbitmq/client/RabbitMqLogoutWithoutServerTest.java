/*
 * Checks that logout returns parseable JSON with an error code, and does not throw, both when no
 * settings are given and when the server cannot be reached.
 */
package com.dranovik.rabbitmq.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Logout when the settings can't be loaded or the ESB server can't be reached: the answer is still JSON.
 */
class RabbitMqLogoutWithoutServerTest {

    @Test
    void logoutThatCannotReachTheServerAnswersJson() throws Exception {
        ObjectMapper json = new ObjectMapper();

        // Null settings give code 501, and the service type is still echoed.
        JsonNode noSettings = json.readTree(EsbClient.getInstance.logout(null, "CARGO"));
        assertEquals("CARGO", noSettings.get("serviceType").asText());
        assertEquals("501", noSettings.at("/sdkResponseDto/code").asText());

        Properties noServer = RabbitTestSupport.client("ALPHA", "alpha-secret");
        // No server is expected on port 1, so the request fails; the answer must carry code 500
        // and echo the endpoint taken from the settings.
        noServer.setProperty("ESB_SDK_SERVER_PORT", "1");
        JsonNode unreachable = json.readTree(EsbClient.getInstance.logout(noServer, "CARGO"));
        assertEquals("ALPHA", unreachable.get("endpoint").asText());
        assertEquals("CARGO", unreachable.get("serviceType").asText());
        assertEquals("500", unreachable.at("/sdkResponseDto/code").asText());
    }
}
