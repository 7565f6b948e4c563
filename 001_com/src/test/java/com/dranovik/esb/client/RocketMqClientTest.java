package com.dranovik.esb.client;

import com.dranovik.esb.dto.ProducerSendResult;
import esbstub.EsbServerStub;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dranovik.esb.client.RocketTestSupport.await;
import static com.dranovik.esb.client.RocketTestSupport.flight;
import static com.dranovik.esb.client.RocketTestSupport.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Aliyun RocketMQ client's jobs as a business program calls them (endpoint ALPHA of client.properties),
 * against the ESB server stand-in and its embedded RocketMQ broker.
 */
class RocketMqClientTest {

    /**
     * Every test shares this client and LISTENER, so each test finds its own messages by the
     * unique flight from flight(), never by a total count.
     */
    static final EsbClient CLIENT = EsbClient.getInstance;
    static final RocketTestSupport.Collector LISTENER = new RocketTestSupport.Collector();

    @BeforeAll
    static void startConsumer() throws Exception {
        EsbServerStub.start();
        // The FLIGHT consumer boots once before any test, and every test waits on LISTENER for
        // what it sends.
        assertTrue(CLIENT.consumer("FLIGHT", LISTENER).isBootSuccess());
    }

    @Test
    void messageForThisEndpointArrivesAndOneForAnotherDoesNot() throws Exception {
        String forBravo = flight();
        String forAll = flight();

        // This message names BRAVO as receiver, so this endpoint's listener must not get it; the
        // next one has an empty RCVR and must arrive.
        assertTrue(CLIENT.producer(message("ALPHA", "FLT", "FDYN", "BRAVO", forBravo)).isSendSuccess());
        ProducerSendResult result = CLIENT.producer(message("ALPHA", "FLT", "FDYN", "", forAll));

        assertTrue(result.isSendSuccess(), result.getSendDesc());
        assertEquals("202", result.getSendState());
        // forBravo was sent first, so its count of 0 is checked only after forAll, sent later, has
        // arrived.
        await("the message for all receivers arrives", () -> LISTENER.count(forAll) == 1);
        assertEquals(0, LISTENER.count(forBravo));
    }

    @Test
    void flightDfdlArrivesAsOneDfieMessagePerDflt() throws Exception {
        String first = flight();
        // The second flight has airline MU and the first has CA, so the two DFLT differ in airline
        // as well as flight number.
        String second = flight().replace("CA-", "MU-");
        String dfdl = message("ALPHA", "FLT", "DFDL", "", "<DFLT>" + first + "</DFLT><DFLT>" + second + "</DFLT>");

        assertTrue(CLIENT.producer(dfdl).isSendSuccess());

        await("one message per DFLT", () -> LISTENER.count(first) == 1 && LISTENER.count(second) == 1);
        // Each message holding either flight must be a DFIE and hold only one of them, so the DFDL
        // is split and never passed on whole.
        LISTENER.received.stream().filter(m -> m.contains(first) || m.contains(second)).forEach(m -> {
            assertTrue(m.contains("<STYP>DFIE</STYP>"), m);
            assertFalse(m.contains(first) && m.contains(second), m);
        });
    }

    @Test
    void listenerThatSuspendsGetsTheMessageAgain() throws Exception {
        // The Collector suspends the first delivery of a body with <SUSPEND/>, so the count
        // reaches 2 only if the message is delivered again.
        String body = "<SUSPEND/>" + flight();

        assertTrue(CLIENT.producer(message("ALPHA", "FLT", "FDYN", "", body)).isSendSuccess());

        await("the suspended message comes again", () -> LISTENER.count(body) == 2);
    }

    @Test
    void consumerStartedWithResetOffsetGetsEarlierMessagesAgain() throws Exception {
        // Taken before the send, so the reset time lies before the message.
        long before = System.currentTimeMillis();
        String body = flight();
        assertTrue(CLIENT.producer(message("ALPHA", "FLT", "FDYN", "", body)).isSendSuccess());
        await("the message arrives", () -> LISTENER.count(body) == 1);

        // This second FLIGHT consumer shares LISTENER's list, so count(body) sees deliveries to
        // either listener.
        assertTrue(CLIENT.consumer("FLIGHT", new RocketTestSupport.Collector(LISTENER.received), true, before).isBootSuccess());

        await("the message arrives again", () -> LISTENER.count(body) == 2);
    }

    @Test
    void resetOffsetMakesTheConsumerGetEarlierMessagesAgain() throws Exception {
        long before = System.currentTimeMillis();
        String body = flight();
        assertTrue(CLIENT.producer(message("ALPHA", "FLT", "FDYN", "", body)).isSendSuccess());
        await("the message arrives", () -> LISTENER.count(body) == 1);

        assertTrue(CLIENT.resetOffset("FLIGHT", before).isResetSuccess());
        // Resetting a service type this endpoint has no consumer for reports failure.
        assertFalse(CLIENT.resetOffset("NOPE", before).isResetSuccess());

        await("the message arrives again", () -> LISTENER.count(body) == 2);
    }

    @Test
    void messagesThatFailTheChecksAreRefused() {
        // The expected codes pair with inputs: 601 for this cut-off message and for a sender other
        // than ALPHA, 603 without MGID, and 606 for an unknown STYP and for a DFDL with a
        // receiver.
        assertEquals("601", CLIENT.producer("<MSG><META><TYPE>FLT</TYPE><STYP>FDYN</STYP>").getSendState());
        // The greedy pattern removes the whole MGID element, tags included.
        assertEquals("603", CLIENT.producer(message("ALPHA", "FLT", "FDYN", "", flight()).replaceAll("<MGID>.*</MGID>", "")).getSendState());
        assertEquals("601", CLIENT.producer(message("BRAVO", "FLT", "FDYN", "", flight())).getSendState());
        assertEquals("606", CLIENT.producer(message("ALPHA", "FLT", "NOPE", "", flight())).getSendState());
        assertEquals("606", CLIENT.producer(message("ALPHA", "FLT", "DFDL", "BRAVO", "<DFLT>" + flight() + "</DFLT>")).getSendState());
    }

    @Test
    void requestSentTooSoonAfterTheLastIsRefused() {
        assertTrue(CLIENT.producer(message("ALPHA", "REQE", "FDYN", "", flight())).isSendSuccess());
        // Sent right after the first REQE, this one is expected to get 609.
        assertEquals("609", CLIENT.producer(message("ALPHA", "REQE", "FDYN", "", flight())).getSendState());
    }
}
