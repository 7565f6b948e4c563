/*
 * Adapts a RabbitMQ DeliverCallback to a subclass's handleMessage. Each delivery is decoded as
 * UTF-8 and, outside bridge mode, may be cut down to its ESB part. It is then passed to
 * handleMessage and, on success, recorded as a MsgLogDto in
 * SdkDataBaseContainer.MESSAGE_LOG_QUEUE. With autoAck a failure is only logged. Without it, the
 * listener acks or nacks through the channel stored in EsbClientChannelContainer under a key built
 * from serviceType and OperateType.RECV.type, so that channel must be registered before messages
 * arrive.
 */
package com.dranovik.rabbitmq.listener;

import com.dranovik.esb.common.simple.constant.enums.OperateType;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.common.simple.dto.MsgLogDto;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.container.SdkDataBaseContainer;
import com.dranovik.esb.logging.LogConsumer;
import com.dranovik.esb.utils.SdkClientConfigUtil;
import com.dranovik.esb.utils.StringUtils;
import com.dranovik.rabbitmq.container.EsbClientChannelContainer;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Delivery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * 消息监听器抽象类
 */
public abstract class AbstractMessageListener implements DeliverCallback {

    /**
     * 服务类型
     */
    private String serviceType;

    /**
     * 是否自动ack
     */
    private boolean autoAck;

    /**
     * 无参构造器
     */
    public AbstractMessageListener(){}

    /**
     * 构造器
     * @param serviceType 服务类型
     * @param autoAck 是否自动ack
     */
    public AbstractMessageListener(String serviceType, boolean autoAck){
        this.serviceType = serviceType;
        this.autoAck = autoAck;
    }

    /**
     * 构造器 自动ack为true
     * @param serviceType 服务类型
     */
    public AbstractMessageListener(String serviceType){
        // Defaults to auto-ack, so a failed message is logged and not redelivered.
        this.serviceType = serviceType;
        this.autoAck = true;
    }

    /**
     * 处理消息的抽象方法
     * @throws Exception
     */
    public abstract Boolean handleMessage(String msg) throws Exception;

    /**
     * MQ消息处理,自动ack或手动ack(失败后重新投递)
     * @param consumerTag
     * @param delivery
     * @throws IOException
     */
    @Override
    public void handle(String consumerTag, Delivery delivery) throws IOException{
        MsgLogDto msgLogDto = new MsgLogDto();
        msgLogDto.setOperateTime(new Date());
        // Must match the key under which the consumer channel was registered in
        // MESSAGE_CONSUMER_RBMQ_CHANNEL; it is used only on the manual-ack path.
        String key =  serviceType + "_" + OperateType.RECV.type;
        String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
        String message = new String(delivery.getBody(), StandardCharsets.UTF_8);
        // The log keeps the raw body, set before messageTransfer may cut it down to the ESB part.
        msgLogDto.setMsgContent(message);
        message = messageTransfer(message);

        msgLogDto.setEndPoint(endpoint);
        msgLogDto.setOperateType(OperateType.RECV.type);

        //自动Ack
        if (autoAck) {
            try {
                // The Boolean result is ignored here; only a thrown exception counts as failure,
                // and with auto-ack the message is then lost.
                handleMessage(message);
                LogConsumer.info("{} ##### [{}-{}] - consume new message : {}", OperateType.RECV.type, endpoint, serviceType, message);
                msgLogDto.setOperateEndTime(new Date());
                //当消息log队列size大于150时，阻塞100ms
                while (SdkDataBaseContainer.MESSAGE_LOG_QUEUE.size() > 150){
                    // Back-pressure: while more than 150 log entries are waiting, this consumer
                    // thread pauses in 100 ms steps before offering its entry.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops waiting, so the entry is still
                        // offered even if the queue is over the limit.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                SdkDataBaseContainer.MESSAGE_LOG_QUEUE.offer(msgLogDto);
            } catch (Exception e) {
                LogConsumer.errorLocal(ReturnCode.CONSUME_MESSAGE_THROW_EXCEPTION,endpoint+" - Consumer throw exception, consume message failed,this message will been dropped!!!. consumerTag {} ,msg: {}",consumerTag,message);
            }
            //手动Ack,失败后重新投递
        } else {
            Channel channel = EsbClientChannelContainer.MESSAGE_CONSUMER_RBMQ_CHANNEL.get(key);
            try {
                // A null result counts as success; only an explicit false is nacked. For example,
                // true or null leads to log and ack, while false leads to a nack with requeue.
                // Because the redeliver flag is not checked on this branch, a message that keeps
                // returning false keeps being requeued.
                Boolean sendSuccess = handleMessage(message);
                if ((null != sendSuccess) && !sendSuccess) {
                    // multiple=false nacks only this delivery tag; requeue=true puts the message
                    // back on the queue.
                    channel.basicNack(delivery.getEnvelope().getDeliveryTag(), false, true);
                    LogConsumer.errorLocal(ReturnCode.CONSUME_MESSAGE_FAILED,endpoint+" - Consumer return suspend(false), consume message failed,will retry consume later. consumerTag {} ,msg: {}",consumerTag,message);
                } else {
                    LogConsumer.info("{} ##### [{}-{}] - consume new message : {}", OperateType.RECV.type, endpoint, serviceType, message);
                    channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                    //消息ack之后记录消息操作日志
                    msgLogDto.setOperateEndTime(new Date());
                    //当消息log队列size大于150时，阻塞500ms
                    while (SdkDataBaseContainer.MESSAGE_LOG_QUEUE.size() > 150){
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    SdkDataBaseContainer.MESSAGE_LOG_QUEUE.offer(msgLogDto);
                }
            } catch (Exception e) {
                // Exceptions get one retry: a first delivery is nacked and requeued, while a
                // delivery already marked redelivered is acked and thereby dropped.
                if (!delivery.getEnvelope().isRedeliver()) {
                    channel.basicNack(delivery.getEnvelope().getDeliveryTag(), false, true);
                    LogConsumer.errorLocal(ReturnCode.CONSUME_MESSAGE_THROW_EXCEPTION,endpoint+" - Consumer throw Exception, consume message failed,this message retry consume later!!! consumerTag {} ,msg: {}",consumerTag,message);
                } else {
                    channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                    LogConsumer.errorLocal(ReturnCode.CONSUME_MESSAGE_THROW_EXCEPTION,endpoint+" - Consumer throw Exception, consume message failed,this message will been dropped !!! consumerTag {} ,msg: {}",consumerTag,message);
                }
            }
        }

    }

    public String getServiceType() {
        return serviceType;
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    /**
     * 非桥接模式时,需要根据META中的FLAG标签判断是否截取ESB报文
     * @param msg 源消息内容
     * @return 返回截取后的消息内容
     */
    private String messageTransfer(String msg) {
        String isBridge = SdkClientConfigUtil.getInstance.getIsBridge();
        // Bridge mode ("Y", any case) returns the message untouched.
        if (!"Y".equalsIgnoreCase(isBridge)) {
            //check  resolveESB
            String meta = StringUtils.substringBetween(msg, "<META>", "</META>");
            if (StringUtils.isNotEmpty(meta)) {
                String isParse = StringUtils.substringBetween(meta, "<FLAG>", "</FLAG>");
                // When FLAG is Y, only the text between <ESB> and </ESB>, as returned by
                // substringBetween, is kept; with any other FLAG value the message is returned
                // unchanged.
                if ("Y".equalsIgnoreCase(isParse)) {
                    msg = StringUtils.substringBetween(msg, "<ESB>", "</ESB>");
                }
            }
        }
        return msg;
    }

}
