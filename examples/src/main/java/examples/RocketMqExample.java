/*
 * Starts an ordered FLIGHT consumer, sends one XML message, and waits up to 30 seconds for any
 * message to arrive before exiting.
 */
package examples;

import com.dranovik.esb.client.EsbClient;
import com.dranovik.esb.constants.SdkOrderAction;
import com.dranovik.esb.listener.XssMessageOrderListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends and receives through the Aliyun RocketMQ client (client.properties on the classpath): ALPHA's FLIGHT
 * route FDYN leads back to ALPHA itself.
 */
public class RocketMqExample {

    public static void main(String[] args) throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);

        System.out.println("consumer: " + EsbClient.getInstance.consumer("FLIGHT", new XssMessageOrderListener() {
            @Override
            public SdkOrderAction handleMessage(String message) {
                System.out.println("received: " + message);
                arrived.countDown();
                // Returning SUCCESS marks the message as consumed; returning SUSPEND instead would
                // leave it to be delivered again later.
                return SdkOrderAction.SUCCESS;
            }
        }).getBootStateDesc());

        // The MGID includes the current time in milliseconds, so each run sends a different
        // message ID.
        String xml = "<MSG><META><SNDR>ALPHA</SNDR><RCVR></RCVR><DDTM>20261210120000000</DDTM><TYPE>FLT</TYPE>"
                + "<STYP>FDYN</STYP><MGID>EXAMPLE-" + System.currentTimeMillis() + "</MGID></META>"
                + "<FFID>CA-1501-20261210-D</FFID></MSG>";
        System.out.println("sent message: " + EsbClient.getInstance.producer(xml));

        arrived.await(30, TimeUnit.SECONDS);
        // System.exit ends the process whether or not a message arrived within the wait.
        System.exit(0);
    }
}
