/*
 * Stand-in for the ESB server: its RocketMQ work. Hands on to Apache RocketMQ's name server and broker,
 * started in this JVM on 127.0.0.1 in place of Aliyun MQ: creates the topics, records the SDK's logs and
 * keep-alives sent on ESB_SDK_CONSOLE_TOPIC and answers its sync requests on ESB_SDK_CONSOLE_RES_TOPIC.
 * The Aliyun MQ console stand-in (ConsoleApi) acts on this broker.
 */
package esbstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import io.netty.channel.Channel;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.broker.client.ConsumerGroupInfo;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.common.protocol.RequestCode;
import org.apache.rocketmq.common.protocol.body.ResetOffsetBody;
import org.apache.rocketmq.common.protocol.header.ResetOffsetRequestHeader;
import org.apache.rocketmq.common.subscription.SubscriptionGroupConfig;
import org.apache.rocketmq.common.topic.TopicValidator;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.MessageStore;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RocketSide {

    private static final Logger log = LoggerFactory.getLogger(RocketSide.class);

    static final String CONSOLE_TOPIC = "ESB_SDK_CONSOLE_TOPIC";
    static final String CONSOLE_RES_TOPIC = "ESB_SDK_CONSOLE_RES_TOPIC";
    static final int QUEUES = 4;

    private final Settings settings;
    private NamesrvController nameServer;
    private BrokerController broker;
    private DefaultMQProducer answers;
    /** the broker's own subscription groups, not shown as created ones */
    private final Set<String> systemGroups = new HashSet<>();

    RocketSide(Settings settings) {
        this.settings = settings;
    }

    void start() throws Exception {
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        JsonNode config = settings.get("rocketmq");
        Path store = Files.createTempDirectory("esb-stub-rocketmq");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Stream<Path> files = Files.walk(store)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            } catch (IOException ignored) {
                // the temporary store stays behind
            }
        }));

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(store.resolve("kvConfig.json").toString());
        namesrvConfig.setConfigStorePath(store.resolve("namesrv.properties").toString());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(config.path("nameServerPort").asInt());
        nameServer = new NamesrvController(namesrvConfig, namesrvNetty);
        nameServer.initialize();
        nameServer.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("esb-stub-broker");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(settings.nameServer());
        brokerConfig.setEnablePropertyFilter(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(config.path("brokerPort").asInt());
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store.toString());
        storeConfig.setStorePathCommitLog(store.resolve("commitlog").toString());
        storeConfig.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        storeConfig.setMessageIndexEnable(false);
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        broker.initialize();
        broker.start();
        systemGroups.addAll(broker.getSubscriptionGroupManager().getSubscriptionGroupTable().keySet());

        List<String> topics = new ArrayList<>();
        settings.serviceTypes(Settings.ROCKETMQ).forEach(serviceType -> topics.add(Settings.topic(serviceType)));
        topics.add(CONSOLE_TOPIC);
        topics.add(CONSOLE_RES_TOPIC);
        topics.forEach(this::createTopic);
        for (String topic : topics) {
            while (nameServer.getRouteInfoManager().pickupTopicRouteData(topic) == null) {
                Thread.sleep(100);
            }
        }

        answers = new DefaultMQProducer("GID_ESB_SDK_RES");
        answers.setNamesrvAddr(settings.nameServer());
        answers.start();
        DefaultMQPushConsumer console = new DefaultMQPushConsumer("GID_ESB_CONSOLE");
        console.setNamesrvAddr(settings.nameServer());
        console.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        console.subscribe(CONSOLE_TOPIC, "*");
        console.registerMessageListener((MessageListenerConcurrently) (messages, context) -> {
            messages.forEach(this::handleConsoleMessage);
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        console.start();
        log.info("RocketMQ name server on {} routes {}", settings.nameServer(), topics);
    }

    private void handleConsoleMessage(MessageExt message) {
        String body = new String(message.getBody(), StandardCharsets.UTF_8);
        try {
            switch (message.getTags()) {
                case "ESB_SDK_SYN_ROUTE_RULES_TAG": {
                    JsonNode request = Settings.JSON.readTree(body);
                    String queueName = request.path("queueName").asText();
                    answer(queueName, settings.routeRules(request.path("endpoint").asText()).put("queueName", queueName));
                    break;
                }
                case "ESB_SDK_SYN_SHARDING_KEY_CATEGORY_TAG": {
                    JsonNode request = Settings.JSON.readTree(body);
                    String recvTag = request.path("recvTag").asText();
                    answer(recvTag, settings.aliServiceTypeMsg(request.path("endPoint").asText(), request.path("serviceType").asText())
                            .put("recvTag", recvTag));
                    break;
                }
                default:
                    log.info("{}: {}", message.getTags(), body);
            }
        } catch (Exception e) {
            log.warn("failed to handle {} message {}", message.getTags(), body, e);
        }
    }

    private void answer(String tag, ObjectNode answer) throws Exception {
        answers.send(new Message(CONSOLE_RES_TOPIC, tag, Settings.JSON.writeValueAsBytes(answer)));
        log.info("answered {}", tag);
    }

    void createTopic(String topic) {
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, QUEUES, QUEUES, PermName.PERM_READ | PermName.PERM_WRITE));
        broker.registerBrokerAll(true, false, true);
    }

    boolean deleteTopic(String topic) {
        if (!topics().contains(topic)) {
            return false;
        }
        broker.getTopicConfigManager().deleteTopicConfig(topic);
        broker.getMessageStore().cleanUnusedTopic(broker.getTopicConfigManager().getTopicConfigTable().keySet());
        nameServer.getRouteInfoManager().deleteTopic(topic);
        broker.registerBrokerAll(true, false, true);
        return true;
    }

    /** The topics on the broker, but for the broker's own. */
    Set<String> topics() {
        Set<String> topics = new TreeSet<>();
        for (String topic : broker.getTopicConfigManager().getTopicConfigTable().keySet()) {
            if (!TopicValidator.isSystemTopic(topic) && !topic.startsWith("%")) {
                topics.add(topic);
            }
        }
        return topics;
    }

    void createGroup(String group) {
        SubscriptionGroupConfig config = new SubscriptionGroupConfig();
        config.setGroupName(group);
        broker.getSubscriptionGroupManager().updateSubscriptionGroupConfig(config);
    }

    /** The groups created or used on the broker. */
    Set<String> groups() {
        Set<String> groups = new TreeSet<>(broker.getSubscriptionGroupManager().getSubscriptionGroupTable().keySet());
        groups.removeAll(systemGroups);
        return groups;
    }

    /** The topics on which a group has committed offsets. */
    Set<String> topicsOf(String group) {
        return broker.getConsumerOffsetManager().whichTopicByConsumer(group);
    }

    /**
     * Sets the group's offsets on the topic: to the first message stored at or after resetTime, or to the end
     * when resetTime is null; online consumers of the group are told to move there too.
     */
    void resetOffset(String group, String topic, Long resetTime) throws Exception {
        MessageStore store = broker.getMessageStore();
        Map<MessageQueue, Long> offsets = new HashMap<>();
        for (int queue = 0; queue < QUEUES; queue++) {
            long offset = store.getMaxOffsetInQueue(topic, queue);
            if (resetTime != null) {
                long min = store.getMinOffsetInQueue(topic, queue);
                long max = offset;
                offset = Math.max(min, store.getOffsetInQueueByTime(topic, queue, resetTime));
                while (offset > min && store.getMessageStoreTimeStamp(topic, queue, offset - 1) >= resetTime) {
                    offset--;
                }
                while (offset < max && store.getMessageStoreTimeStamp(topic, queue, offset) < resetTime) {
                    offset++;
                }
            }
            broker.getConsumerOffsetManager().commitOffset("ConsoleApi", group, topic, queue, offset);
            offsets.put(new MessageQueue(topic, broker.getBrokerConfig().getBrokerName(), queue), offset);
        }
        ConsumerGroupInfo online = broker.getConsumerManager().getConsumerGroupInfo(group);
        if (online != null) {
            ResetOffsetRequestHeader header = new ResetOffsetRequestHeader();
            header.setTopic(topic);
            header.setGroup(group);
            header.setTimestamp(resetTime == null ? -1 : resetTime);
            header.setForce(true);
            RemotingCommand request = RemotingCommand.createRequestCommand(RequestCode.RESET_CONSUMER_CLIENT_OFFSET, header);
            ResetOffsetBody body = new ResetOffsetBody();
            body.setOffsetTable(offsets);
            request.setBody(body.encode());
            for (Channel channel : online.getAllChannel()) {
                broker.getRemotingServer().invokeOneway(channel, request, 5000);
            }
        }
    }

    /** The store times of the topic's earliest and latest messages, 0 when it has none. */
    long[] timeSpan(String topic) {
        MessageStore store = broker.getMessageStore();
        long earliest = Long.MAX_VALUE;
        long latest = 0;
        for (int queue = 0; queue < QUEUES; queue++) {
            long min = store.getMinOffsetInQueue(topic, queue);
            long max = store.getMaxOffsetInQueue(topic, queue);
            if (max > min) {
                earliest = Math.min(earliest, store.getMessageStoreTimeStamp(topic, queue, min));
                latest = Math.max(latest, store.getMessageStoreTimeStamp(topic, queue, max - 1));
            }
        }
        return new long[]{latest == 0 ? 0 : earliest, latest};
    }
}
