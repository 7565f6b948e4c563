/*
 * Exercises AliwareMqUtils against the console API that EsbServerStub.start serves, signing each
 * call with the CONSOLE key pair. Topics are created, checked, listed and deleted. Groups are
 * created and checked. A consumer group is reset to a moment between two sends, and a call signed
 * with a wrong secret must fail. The group test asserts that GID_ORDERS is absent before it
 * creates it, so it relies on nothing having created that group earlier.
 */
package com.jalderix.mq.rocketmq.utils;

import com.dranovik.esb.client.EsbClient;
import com.dranovik.esb.client.RocketTestSupport;
import com.jalderix.mq.rocketmq.model.BodyData;
import com.jalderix.mq.rocketmq.model.MqConfig;
import com.jalderix.mq.rocketmq.model.ResultDTO;
import esbstub.EsbServerStub;

import java.util.List;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dranovik.esb.client.RocketTestSupport.flight;
import static com.dranovik.esb.client.RocketTestSupport.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Aliyun MQ console helper as a business program calls it, against the console stand-in beside the ESB
 * server stand-in.
 */
class AliwareMqUtilsTest {

    /**
     * The key pair the other tests expect to be accepted; config with any other secret builds the
     * refused configuration used in the last test.
     */
    static final MqConfig CONSOLE = config("esb-stub-secret-key");

    static MqConfig config(String secretKey) {
        MqConfig config = new MqConfig();
        // Must match rocketmq.consolePort in the stub's settings, which is where the console API
        // listens.
        config.setUrl("http://127.0.0.1:18881");
        config.setAccessKey("esb-stub-access-key");
        config.setSecretKey(secretKey);
        return config;
    }

    @BeforeAll
    static void startStub() throws Exception {
        // Every test needs both the console API and the ESB side, so the stub must be up before
        // the first call.
        EsbServerStub.start();
    }

    @Test
    void topicsAreCreatedCheckedListedAndDeleted() throws Exception {
        AliwareMqUtils.createTopic(CONSOLE, "ORDERS_TOPIC", null);

        // checkTopic answers a data array with one entry while the topic exists and none
        // otherwise; the checks after the delete rely on the empty case.
        assertEquals(1, AliwareMqUtils.checkTopic(CONSOLE, "ORDERS_TOPIC").getJSONArray("data").size());
        List<ResultDTO> all = AliwareMqUtils.findAllTopics(CONSOLE);
        assertTrue(all.stream().anyMatch(r -> "ORDERS_TOPIC".equals(r.getTopic().getTopic())));

        // The delete answer names each removed topic, and the two checks below confirm that
        // neither the check nor the full list still reports it.
        List<BodyData> deleted = AliwareMqUtils.deleteTopic(CONSOLE, "ORDERS_TOPIC").getData();

        assertEquals("ORDERS_TOPIC", deleted.get(0).getTopic());
        assertTrue(AliwareMqUtils.checkTopic(CONSOLE, "ORDERS_TOPIC").getJSONArray("data").isEmpty());
        assertTrue(AliwareMqUtils.findAllTopics(CONSOLE).stream().noneMatch(r -> "ORDERS_TOPIC".equals(r.getTopic().getTopic())));
    }

    @Test
    void groupsAreCreatedAndChecked() throws Exception {
        assertTrue(AliwareMqUtils.checkGId(CONSOLE, "GID_ORDERS").getJSONArray("data").isEmpty());

        AliwareMqUtils.createGId(CONSOLE, "GID_ORDERS");

        JSONObject group = AliwareMqUtils.checkGId(CONSOLE, "GID_ORDERS").getJSONArray("data").getJSONObject(0);
        assertEquals("GID_ORDERS", group.getString("consumerId"));
    }

    @Test
    void groupResetToATimeConsumesFromThereAndTimeSpanCoversTheTopic() throws Exception {
        String early = flight();
        String late = flight();
        // start is taken before the first send and resetTime between the two sends, with 50 ms on
        // each side, so the two stored timestamps fall strictly before and after resetTime.
        long start = System.currentTimeMillis();
        assertTrue(EsbClient.getInstance.producer(message("ALPHA", "FLT", "FDYN", "", early)).isSendSuccess());
        Thread.sleep(50);
        long resetTime = System.currentTimeMillis();
        Thread.sleep(50);
        assertTrue(EsbClient.getInstance.producer(message("ALPHA", "FLT", "FDYN", "", late)).isSendSuccess());
        // Gives the broker time to store the second message before the time span is read.
        Thread.sleep(500);

        JSONObject span = AliwareMqUtils.timeSpan(CONSOLE, "GID_C_ALPHA_FLIGHT", "FLIGHT_TOPIC").getJSONObject("data");
        long earliest = span.getLong("minTimeStamp");
        // The earliest stored time must lie in [start, resetTime) and the latest must come after
        // resetTime, so the span covers both messages.
        assertTrue(earliest >= start && earliest < resetTime && span.getLong("maxTimeStamp") > resetTime, span.toString());

        // The reset happens before the consumer starts, so GID_C_ALPHA_FLIGHT should deliver only
        // the late message and never the early one.
        AliwareMqUtils.resetOffset(CONSOLE, "GID_C_ALPHA_FLIGHT", "FLIGHT_TOPIC", resetTime);
        RocketTestSupport.Collector listener = new RocketTestSupport.Collector();
        assertTrue(EsbClient.getInstance.consumer("FLIGHT", listener).isBootSuccess());

        RocketTestSupport.await("the message after the reset time arrives", () -> listener.count(late) == 1);
        assertEquals(0, listener.count(early));
    }

    @Test
    void wrongSecretIsRefusedAndChangesNothing() throws Exception {
        // A wrong secret gives a signature that does not match; the call must throw, and the next
        // check shows that no topic was created.
        assertThrows(Exception.class, () -> AliwareMqUtils.createTopic(config("not-the-secret"), "REFUSED_TOPIC", null));

        assertTrue(AliwareMqUtils.checkTopic(CONSOLE, "REFUSED_TOPIC").getJSONArray("data").isEmpty());
    }
}
