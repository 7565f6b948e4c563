/*
 * Starts the stub and checks that a wrong password makes both the producer and the consumer fail
 * with state 502, the code the stub's HttpApi uses for a wrong endpoint or password.
 */
package com.dranovik.rabbitmq.client;

import com.dranovik.esb.dto.ConsumerBootResult;
import com.dranovik.esb.dto.ProducerSendResult;
import esbstub.EsbServerStub;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static com.dranovik.rabbitmq.client.RabbitTestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * An endpoint with a wrong password can neither send nor receive.
 */
class RabbitMqWrongPasswordTest {

    @Test
    void wrongPasswordIsRefusedForSendingAndReceiving() throws Exception {
        EsbServerStub.start();
        // Only the password differs from the ALPHA settings the other tests use.
        Properties wrong = RabbitTestSupport.client("ALPHA", "not-the-secret");

        ProducerSendResult sent = EsbClient.getInstance.producer(unique("AWB"), wrong, "CGO", "AWB");
        ConsumerBootResult consumer = EsbClient.getInstance.consumer(new RabbitTestSupport.Collector("CARGO", true, null), wrong);

        assertFalse(sent.isSendSuccess());
        // The send must report the login refusal code itself, not a general failure.
        assertEquals("502", sent.getSendState());
        assertFalse(consumer.isBootSuccess());
        assertEquals("502", consumer.getBootState());
    }
}
