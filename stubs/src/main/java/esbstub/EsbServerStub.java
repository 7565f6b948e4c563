/*
 * Stand-in for the ESB server: a small working replacement of the server the SDK logs in to.
 * It serves the HTTP API the SDK calls and does the server's MQ work, all computed from the
 * settings file esb-server.json, and a stand-in for the Aliyun MQ console API. It uses none of the SDK's classes.
 */
package esbstub;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EsbServerStub {

    private static final Logger log = LoggerFactory.getLogger(EsbServerStub.class);

    private EsbServerStub() {
    }

    /**
     * Starts the stand-in with the shipped settings (classpath esb-server.json).
     */
    public static void start() throws Exception {
        start(null);
    }

    /**
     * Starts the stand-in; returns once it serves.
     *
     * @param settingsFile a settings file, or null for the shipped one
     */
    public static void start(String settingsFile) throws Exception {
        Settings settings = Settings.load(settingsFile);
        RabbitSide rabbit = new RabbitSide(settings);
        rabbit.start();
        RocketSide rocket = new RocketSide(settings);
        rocket.start();
        new HttpApi(settings, rabbit).start();
        new ConsoleApi(settings, rocket).start();
        log.info("ESB server stand-in serves http://127.0.0.1:{}", settings.httpPort());
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : null);
    }
}
