/*
 * Runs a round trip through the RabbitMQ client: it starts a CARGO consumer, sends one bare body
 * and one full XML message, waits for both to come back, then shuts the client down.
 */
package examples;

import com.dranovik.rabbitmq.client.EsbClient;
import com.dranovik.rabbitmq.listener.AbstractMessageListener;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends and receives through the RabbitMQ client: ALPHA's CARGO route AWB leads back to ALPHA itself.
 */
public class RabbitMqExample {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        properties.load(RabbitMqExample.class.getResourceAsStream("/client.properties"));
        // The count of 2 matches the two sends; each received message containing 999- counts down
        // once, so await returns early once both have arrived.
        CountDownLatch arrived = new CountDownLatch(2);

        // The consumer starts before anything is sent, so it is already listening when the two
        // messages loop back to this endpoint.
        System.out.println("consumer: " + EsbClient.getInstance.consumer(new AbstractMessageListener("CARGO") {
            @Override
            public Boolean handleMessage(String msg) {
                System.out.println("received: " + msg);
                if (msg.contains("999-")) {
                    arrived.countDown();
                }
                return true;
            }
        }, properties).getBootStateDesc());

        // This overload takes a bare body plus type and subtype, while the call below takes a
        // complete XML message that carries them in META.
        System.out.println("sent body: " + EsbClient.getInstance.producer("<AWB>999-12345675</AWB>", properties, "CGO", "AWB"));
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><MSG><META><SNDR>ALPHA</SNDR><RCVR></RCVR><SEQN>1</SEQN>"
                + "<DDTM>20261210120000000</DDTM><TYPE>CGO</TYPE><STYP>AWB</STYP><MGID>EXAMPLE-" + System.currentTimeMillis()
                + "</MGID></META><AWB>999-87654321</AWB></MSG>";
        System.out.println("sent message: " + EsbClient.getInstance.producer(xml, properties));

        // await gives up after 20 seconds even if fewer than two messages have arrived, so
        // shutdown still runs.
        arrived.await(20, TimeUnit.SECONDS);
        System.out.println("shutdown: " + EsbClient.getInstance.shutdown(properties));
        System.exit(0);
    }
}
