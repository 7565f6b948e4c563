/*
 * Opens and caches one RabbitMQ connection per instance from the stored credentials, and hands out
 * channels cached by key in a static map shared by every instance. getChannel looks up or creates
 * a channel through getConnection, which builds the connection lazily with heartbeats and
 * automatic network and topology recovery, and each new channel gets its queues and exchange
 * declared by initSdkClientMqInfo. Every callback of the connection's exception handler goes to
 * closeNoListener, which closes and evicts cached channels except those with exempt keys. close()
 * shuts all cached channels and the connection and resets both, so the next getConnection builds a
 * fresh connection.
 */
package com.dranovik.rabbitmq.utils;

import com.dranovik.esb.common.simple.constant.enums.OperateType;
import com.dranovik.esb.constants.SdkServiceType;
import com.dranovik.esb.dto.MqInfoDto;
import com.dranovik.esb.utils.JsonUtil;
import com.dranovik.esb.utils.RemotingUtil;
import com.dranovik.esb.utils.StringUtils;
import com.dranovik.rabbitmq.commom.SdkVersion;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.ExceptionHandler;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.TopologyRecoveryException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitConnection {

    private final String username;

    private final String password;

    private final String virtualHost;

    private final String host;

    private final int portNumber;

    private Connection connection;

    /**
     * Static, so every RabbitConnection instance reads and writes the same map; createConnection
     * and close clear it whole, which also drops channels cached by other instances.
     */
    public static final Map<String, com.rabbitmq.client.Channel> channels = new ConcurrentHashMap<>();

    private static Logger logger = LoggerFactory.getLogger(RabbitConnection.class);

    public RabbitConnection(MqInfoDto mqInfo) {
        // The port arrives as a string and is parsed here, so a non-numeric port throws
        // NumberFormatException; the virtual host is left null so the factory default applies.
        this(mqInfo.getUserName(), mqInfo.getPassword(), mqInfo.getHostName(), Integer.parseInt(mqInfo.getPort()), null);
    }


    /**
     * Username, password and host must be non-null or a NullPointerException is thrown;
     * virtualHost may be null.
     */
    public RabbitConnection(String username, String password, String host, int portNumber, String virtualHost) {
        this.username = Objects.requireNonNull(username);
        this.password = Objects.requireNonNull(password);
        this.virtualHost = virtualHost;
        this.host = Objects.requireNonNull(host);
        this.portNumber = portNumber;
    }

    public RabbitConnection(String username, String password, String host, int portNumber) {
        this(username, password, host, portNumber, null);
    }

    /**
     * Synchronized so concurrent callers share one lazily built connection; endpoint only affects
     * the log and connection name on the first build, and later calls ignore it.
     */
    public synchronized Connection getConnection(String endpoint) throws IOException {
        if (connection == null) {
            createConnection(endpoint);
        }
        return connection;
    }

    private void createConnection(String endpoint) throws IOException {
        if (connection != null) {
            close();
        }
        logger.info("building connection, endpoint {}", endpoint);
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUsername(username);
        factory.setPassword(password);
        if (virtualHost != null) {
            factory.setVirtualHost(virtualHost);
        }
        factory.setHost(host);
        // A port of zero or less leaves the factory's default port in place.
        if (portNumber > 0) {
            factory.setPort(portNumber);
        }
        // Sets a 10-second heartbeat, retries recovery every 1000 ms after a network failure, and
        // re-declares queues, exchanges, bindings and consumers once reconnected.
        factory.setRequestedHeartbeat(10);
        factory.setAutomaticRecoveryEnabled(true);
        factory.setNetworkRecoveryInterval(1000);
        factory.setTopologyRecoveryEnabled(true);
        // Every handled error, whether from the driver, a listener, a consumer or recovery, ends
        // in closeNoListener, so any such error evicts the non-exempt cached channels.
        factory.setExceptionHandler(new ExceptionHandler() {

            public void handleUnexpectedConnectionDriverException(com.rabbitmq.client.Connection conn, Throwable exception) {
                closeNoListener(exception);
            }

            public void handleReturnListenerException(Channel channel, Throwable exception) {
                closeNoListener(exception);
            }

            public void handleConfirmListenerException(Channel channel, Throwable exception) {
                closeNoListener(exception);
            }

            public void handleBlockedListenerException(com.rabbitmq.client.Connection connection, Throwable exception) {
                closeNoListener(exception);
            }


            public void handleConsumerException(com.rabbitmq.client.Channel channel, Throwable exception, Consumer consumer, String consumerTag, String methodName) {
                closeNoListener(exception);
            }


            public void handleConnectionRecoveryException(com.rabbitmq.client.Connection conn, Throwable exception) {
                closeNoListener(exception);
            }


            public void handleChannelRecoveryException(com.rabbitmq.client.Channel ch, Throwable exception) {
                closeNoListener(exception);
            }


            public void handleTopologyRecoveryException(com.rabbitmq.client.Connection conn, Channel ch, TopologyRecoveryException exception) {
                closeNoListener(exception);
            }

        });

        // Cleared before the new connection opens so no channel belonging to an earlier connection
        // is handed out again.
        channels.clear();
        try {
            // The name shows up on the broker side, in the form CLIENT_<endpoint>(<client
            // ip>)(<sdk version>), or without the ip part when no local address is found.
            String clientIp = RemotingUtil.getLocalAddress();
            String connectionName;
            if (StringUtils.isEmpty(clientIp)) {
                connectionName = String.format("CLIENT_%s(%s)", endpoint, SdkVersion.CURRENT_SDK_VERSION);
            } else {
                connectionName = String.format("CLIENT_%s(%s)(%s)", endpoint, clientIp, SdkVersion.CURRENT_SDK_VERSION);
            }
            connection = factory.newConnection(connectionName);
        } catch (Exception ex) {
            // Any failure, including TimeoutException, is wrapped so callers deal with IOException
            // alone.
            throw new IOException(ex);
        }
    }


    public synchronized com.rabbitmq.client.Channel getChannel(String key, String endpoint, MqInfoDto mqInfo) {
        com.rabbitmq.client.Channel channel = null;
        do {
            channel = channels.computeIfAbsent(key, k -> {
                try {
                    logger.info("creating channel , key: {}, endpoint: {} , mqInfo: {}", key, endpoint, JsonUtil.objectToJson(mqInfo));
                    com.rabbitmq.client.Connection connection = getConnection(endpoint);
                    com.rabbitmq.client.Channel ch = connection.createChannel();
                    // When declaration fails or its inputs are missing, a second, new channel with
                    // nothing declared on it is cached and returned instead.
                    if (initSdkClientMqInfo(ch, mqInfo, key, endpoint)) {
                        return ch;
                    } else {
                        return connection.createChannel();
                    }
                } catch (IOException ex) {
                    logger.error("failed to create channel,key: {},endpoint: {}", key, endpoint, ex);
                    // The lambda cannot throw a checked exception, so it is wrapped; it leaves
                    // getChannel uncaught and nothing is cached for the key.
                    throw new UncheckedIOException(ex);
                }
            });
            // A cached channel that is no longer open (closed by the broker or evicted elsewhere)
            // is removed, and after a 3-second sleep the next pass of the loop creates a
            // replacement.
            if (channel != null && !channel.isOpen()) {
                logger.warn("discarding dead channel, key: {} ,endpoint: {}", key, endpoint);
                channels.remove(key);
                channel = null;
            }
            if (channel == null) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up with null, so callers must handle a
                    // null channel.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        } while (channel == null);
        return channel;
    }

    public void close(String key, com.rabbitmq.client.Channel channel) {
        // The two-argument remove succeeds only while the key still maps to this exact channel, so
        // a stale caller cannot close a newer channel cached under the same key; timeout and
        // shutdown signals are ignored because the channel is already closing.
        if (channels.remove(key, channel)) {
            try {
                channel.close();
            } catch (TimeoutException | ShutdownSignalException e) {
                // ignore
            } catch (IOException ex) {
                logger.error("failed to close channel,Key: {}", key, ex);
            }
        }
    }

    public synchronized void close() {
        logger.info("closing connection");
        try {
            // Each channel is closed in its own try so one failure does not stop the rest.
            channels.forEach((n, c) -> {
                try {
                    if (c.isOpen()) {
                        c.close();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            });
        } catch (Throwable e) {
            //ignore
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable t) {
                //ignore
            } finally {
                // Runs whatever happened above, so afterwards the map is empty and the next
                // getConnection builds a new connection.
                channels.clear();
                connection = null;
            }
        }
    }

    /**
     * Closes only channels and leaves the connection open; evicted keys get a new channel on their
     * next getChannel call.
     */
    public synchronized void closeNoListener(Throwable exception) {
        logger.error("closing no listener connection,please check rabbitmq status!!!", exception);
        try {
            Set<Map.Entry<String, Channel>> entries = channels.entrySet();
            for (Map.Entry<String, Channel> entry : entries) {
                String key = entry.getKey();
                // Empty keys, the two SDK service codes and any key containing the RECV operate
                // type keep their channels.
                if (StringUtils.isEmpty(key)
                        || SdkServiceType.ROUTE_RULES_RELOAD_R.code.equalsIgnoreCase(key)
                        || SdkServiceType.SDK_NOTICE.code.equalsIgnoreCase(key)
                        || key.contains(OperateType.RECV.type)) {
                    continue;
                }
                Channel c = entry.getValue();
                try {
                    // Removing while iterating is allowed here because ConcurrentHashMap iterators
                    // are weakly consistent and do not throw ConcurrentModificationException.
                    channels.remove(key);
                    c.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    public synchronized boolean initSdkClientMqInfo(com.rabbitmq.client.Channel channel, MqInfoDto mqInfo, String key, String endpoint) {
        // Returns false without contacting the broker when the key is empty or the info or channel
        // is null.
        if (StringUtils.isEmpty(key) || mqInfo == null || channel == null) {
            logger.error("failed to declare mq queue or exchange ,key {} , mq info {}", key, JsonUtil.objectToJson(mqInfo));
            return false;
        }
        try {
            // Keys containing the RECV or SEND operate type declare both queues as durable,
            // non-exclusive and not auto-deleted, plus a durable exchange; any other key declares
            // nothing yet still returns true.
            if (key.contains(OperateType.RECV.type) || key.contains(OperateType.SEND.type)) {
                channel.queueDeclare(mqInfo.getRecvQueueName(), true, false, false, null);
                channel.queueDeclare(mqInfo.getSendQueueName(), true, false, false, null);
                channel.exchangeDeclare(mqInfo.getRbMqExchange(), mqInfo.getRbMqExchangeType(), true);
                logger.info(" declare mq queue and exchange successfully! key: {} ", key);
            }
            if (key.equalsIgnoreCase(SdkServiceType.ROUTE_RULES_RELOAD_R.code) || key.equalsIgnoreCase(SdkServiceType.ROUTE_RULES_RELOAD_S.code)) {
                logger.info(" declare mq queue successfully! key{} ", key);
            }
            return true;
        } catch (Exception e) {
            // A declaration error is logged and reported as false rather than thrown.
            logger.warn("failed to declare mq queue or exchange, info : {} ", JsonUtil.objectToJson(mqInfo), e);
        }
        return false;
    }
}
