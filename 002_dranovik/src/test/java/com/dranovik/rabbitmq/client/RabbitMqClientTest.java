package com.dranovik.rabbitmq.client;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.dto.ConsumerBootResult;
import com.dranovik.esb.dto.KeepAliveDto;
import com.dranovik.esb.dto.ProducerSendResult;
import com.dranovik.esb.logging.LoggerProxy;
import esbstub.EsbServerStub;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static com.dranovik.rabbitmq.client.RabbitTestSupport.await;
import static com.dranovik.rabbitmq.client.RabbitTestSupport.message;
import static com.dranovik.rabbitmq.client.RabbitTestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The RabbitMQ client's jobs as a business program calls them, against RabbitMQ and the ESB server
 * stand-in. ALPHA's routes AWB (CARGO) and BTM (BAGGAGE) lead back to ALPHA itself.
 */
class RabbitMqClientTest {

    static final Properties ALPHA = RabbitTestSupport.client("ALPHA", "alpha-secret");
    static final EsbClient CLIENT = EsbClient.getInstance;
    /**
     * CARGO acks automatically and never refuses. BAGGAGE acks by hand and answers false once for
     * each body with <NACK/>.
     */
    static final RabbitTestSupport.Collector CARGO = new RabbitTestSupport.Collector("CARGO", true, null);
    static final RabbitTestSupport.Collector BAGGAGE = new RabbitTestSupport.Collector("BAGGAGE", false, "<NACK/>");

    @BeforeAll
    static void startConsumers() throws Exception {
        EsbServerStub.start();
        // Both consumers boot once for the whole class. secondConsumerForOneServiceTypeIsRefused
        // relies on CARGO's consumer still running.
        ConsumerBootResult cargo = CLIENT.consumer(CARGO, ALPHA);
        assertTrue(cargo.isBootSuccess(), cargo.getBootStateDesc());
        assertTrue(CLIENT.consumer(BAGGAGE, ALPHA).isBootSuccess());
    }

    @Test
    void wholeMessageArrivesAtTheReceiversListener() throws Exception {
        String body = unique("AWB");
        ProducerSendResult result = CLIENT.producer(message("ALPHA", "CGO", "AWB", "", body), ALPHA);

        assertTrue(result.isSendSuccess(), result.getSendDesc());
        assertEquals("202", result.getSendState());
        // The whole message arrives with META, and its MGID equals the traceId the send returned.
        await("the whole message arrives", () -> CARGO.received.stream()
                .anyMatch(m -> m.contains(body) && m.contains("<MGID>" + result.getTraceId() + "</MGID>")));
    }

    @Test
    void bodySentWithTypeAndStypArrivesAsTheEsbBody() throws Exception {
        String body = unique("AWB");
        // Sent with TYPE and STYP given apart, the body travels alone, so the received message
        // must equal it exactly.
        ProducerSendResult result = CLIENT.producer(body, ALPHA, "CGO", "AWB");

        assertTrue(result.isSendSuccess(), result.getSendDesc());
        await("the ESB body arrives alone", () -> CARGO.received.contains(body));
    }

    @Test
    void manualAckListenerThatAnswersFalseGetsTheMessageAgain() throws Exception {
        String body = "<NACK/>" + unique("BTM");
        assertTrue(CLIENT.producer(body, ALPHA, "BAG", "BTM").isSendSuccess());

        // Answering false once makes the message come a second time.
        await("the refused message comes again", () -> BAGGAGE.count(body) == 2);
    }

    @Test
    void manualAckListenerThatThrowsGetsTheMessageOnceMoreOnly() throws Exception {
        String body = "<THROW/>" + unique("BTM");
        assertTrue(CLIENT.producer(body, ALPHA, "BAG", "BTM").isSendSuccess());

        await("the message comes once more", () -> BAGGAGE.count(body) == 2);
        // Waits 1 s after the second delivery to show that no third delivery follows the
        // exception.
        Thread.sleep(1000);
        assertEquals(2, BAGGAGE.count(body));
    }

    @Test
    void logoutAnswersWithTheServersResult() {
        String answer = CLIENT.logout(ALPHA, "BAGGAGE");

        assertTrue(answer.contains("\"code\":\"200\""), answer);
        assertTrue(answer.contains("login(s) logged out"), answer);
    }

    @Test
    void endpointStatusShowsEachOpenChannel() {
        // A send first, so a SEND channel for CARGO exists.
        assertTrue(CLIENT.producer(unique("AWB"), ALPHA, "CGO", "AWB").isSendSuccess());

        Map<String, List<KeepAliveDto>> status = CLIENT.endpointStatus();

        // Two RECV entries: the CARGO and BAGGAGE consumers from startConsumers.
        assertEquals(2, status.get("RECV").size());
        assertTrue(status.get("SEND").stream().anyMatch(s -> "CARGO".equals(s.getServiceType())));
        status.values().forEach(list -> list.forEach(s -> assertEquals("ONLINE", s.getSdkStatus())));
    }

    @Test
    void messagesThatFailTheContentChecksAreRefused() {
        // 601 for an empty message, but 610 for an empty body sent with TYPE and STYP. A foreign
        // sender gets 602 here.
        assertEquals("601", CLIENT.producer("", ALPHA).getSendState());
        assertEquals("610", CLIENT.producer("", ALPHA, "CGO", "AWB").getSendState());
        assertEquals("602", CLIENT.producer(message("BRAVO", "CGO", "AWB", "", "<A/>"), ALPHA).getSendState());
        StringBuilder large = new StringBuilder();
        // Appends 21 characters until the length passes 4194304 (4 × 1024 × 1024): 199729 appends
        // give 4194309 characters before the envelope.
        while (large.length() <= 4194304) {
            large.append("<AWB>0123456789</AWB>");
        }
        assertEquals("604", CLIENT.producer(message("ALPHA", "CGO", "AWB", "", large.toString()), ALPHA).getSendState());
    }

    @Test
    void messagesWithoutARouteAreRefused() {
        // An unknown TYPE fails with 500, not with one of the 60x codes.
        ProducerSendResult noServiceType = CLIENT.producer(message("ALPHA", "NOPE", "AWB", "", "<A/>"), ALPHA);
        assertFalse(noServiceType.isSendSuccess());
        assertEquals("500", noServiceType.getSendState());
        // 605 for a STYP without a route, 606 for an unknown receiver and 607 for HOLD.
        assertEquals("605", CLIENT.producer(message("ALPHA", "CGO", "NOROUTE", "", "<A/>"), ALPHA).getSendState());
        assertEquals("606", CLIENT.producer(message("ALPHA", "CGO", "AWB", "ZULU", "<A/>"), ALPHA).getSendState());
        assertEquals("607", CLIENT.producer(message("ALPHA", "CGO", "HOLD", "", "<A/>"), ALPHA).getSendState());
    }

    @Test
    void requestSentTooSoonAfterTheLastIsRefused() {
        assertTrue(CLIENT.producer(unique("RATE"), ALPHA, "CGO", "RATE").isSendSuccess());
        // The second RATE, sent right after the first, is expected to get 609.
        assertEquals("609", CLIENT.producer(unique("RATE"), ALPHA, "CGO", "RATE").getSendState());
    }

    @Test
    void errorLoggedWithAPlainMessageReachesTheServersErrorLog() throws Exception {
        List<String> serverLog = new CopyOnWriteArrayList<>();
        // Collects what is logged under esbstub.RabbitSide, so the error must have crossed to the
        // server side. The UUID in text matches only this call.
        AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                serverLog.add(event.getFormattedMessage());
            }
        };
        appender.start();
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("esbstub.RabbitSide")).addAppender(appender);
        String text = "plain error " + UUID.randomUUID();

        LoggerProxy.error(ReturnCode.DEFAULT_ERROR, text);

        await("the error reaches the server's error log", () -> serverLog.stream().anyMatch(line -> line.contains(text)));
    }

    @Test
    void secondConsumerForOneServiceTypeIsRefused() {
        // CARGO already has a consumer from startConsumers, so this second one must get 703.
        ConsumerBootResult second = CLIENT.consumer(new RabbitTestSupport.Collector("CARGO", true, null), ALPHA);

        assertFalse(second.isBootSuccess());
        assertEquals("703", second.getBootState());
    }
}
