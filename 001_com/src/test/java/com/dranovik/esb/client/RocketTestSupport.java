package com.dranovik.esb.client;

import com.dranovik.esb.constants.SdkOrderAction;
import com.dranovik.esb.listener.XssMessageOrderListener;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the RocketMQ client's tests share: messages of endpoint ALPHA (client.properties) and a listener
 * that keeps what it gets.
 */
public final class RocketTestSupport {

    private RocketTestSupport() {
    }

    public static String message(String sndr, String type, String styp, String rcvr, String body) {
        // DDTM is fixed and MGID is a new UUID on each call. An empty rcvr gives an empty RCVR
        // element.
        return "<MSG><META><SNDR>" + sndr + "</SNDR><RCVR>" + rcvr + "</RCVR><DDTM>20261210120000000</DDTM><TYPE>" + type
                + "</TYPE><STYP>" + styp + "</STYP><MGID>" + UUID.randomUUID() + "</MGID></META>" + body + "</MSG>";
    }

    /** A flight movement with a unique flight number, its airline CA. */
    public static String flight() {
        // The UUID makes every flight unique, so count(flight) counts only the calling test's
        // messages.
        return "<FFID>CA-" + UUID.randomUUID() + "</FFID>";
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms for up to 60 s. The check after the loop runs once more, so a
        // condition met during the last sleep still passes.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /** Keeps every message; asks once for a retry of each message that contains {@code <SUSPEND/>}. */
    public static class Collector extends XssMessageOrderListener {
        public final List<String> received;

        public Collector(List<String> received) {
            this.received = received;
        }

        public Collector() {
            this(new CopyOnWriteArrayList<>());
        }

        @Override
        public SdkOrderAction handleMessage(String message) {
            received.add(message);
            // count includes the message just added: 1 on first delivery gives SUSPEND, and 2 on
            // redelivery gives SUCCESS. A shared list counts the other collector's copies too.
            return message.contains("<SUSPEND/>") && count(message) == 1 ? SdkOrderAction.SUSPEND : SdkOrderAction.SUCCESS;
        }

        public long count(String text) {
            return received.stream().filter(m -> m.contains(text)).count();
        }
    }
}
