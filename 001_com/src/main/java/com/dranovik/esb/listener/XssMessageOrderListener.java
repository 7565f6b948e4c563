/*
 * Adapts the ONS ordered-message callback to a simpler subclass hook: consume turns each message
 * body into a string, passes it to the abstract handleMessage, and maps the returned
 * SdkOrderAction to an ONS OrderAction through covertAction. Every call, including one with a null
 * message, then builds a receive log entry and offers it to the shared static MESSAGE_LOG_QUEUE
 * through saveProduceMsgToQueue.
 */
package com.dranovik.esb.listener;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.order.ConsumeOrderContext;
import com.aliyun.openservices.ons.api.order.MessageOrderListener;
import com.aliyun.openservices.ons.api.order.OrderAction;
import com.dranovik.esb.common.simple.constant.enums.OperateType;
import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.constants.SdkOrderAction;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.container.SdkDataBaseContainer;
import com.dranovik.esb.common.simple.dto.MsgLogDto;
import com.dranovik.esb.logging.LogConsumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消费者需要继承该类，实现 handleMessage 处理接收的消息。
 */
public abstract class XssMessageOrderListener implements MessageOrderListener {
    public static List<String> recvs = new ArrayList<>();

    /**
     * @param message 需要实现该方法，处理消费者接收的消息。如果实现时，catch 了异常，需要及时打印日志记录。否则当发生异常时，无法得知信息。
     * @return 返回消费者对消息的接收情况
     */
    public abstract SdkOrderAction handleMessage(String message);

    /**
     * Returns Success unless the handler returns a non-null action whose code is not SUCCESS
     * (ignoring case). In that case Suspend asks the broker to retry this message later.
     */
    @Override
    public OrderAction consume(final Message message, ConsumeOrderContext context) {
        String endpoint = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_CLIENT_ENDPOINT");
        String msg = null;
        // Captured before handling, so the log entry's operate time and end time bracket the
        // handler's run.
        Date startSendDate = new Date();
        OrderAction orderAction = OrderAction.Success;
        // On a null message no handler runs and Success is returned, but a log entry with null
        // content is still queued.
        if (message != null) {
            byte[] bytes = message.getBody();
            String messageBySql = message.getUserProperties("BYSQL");
            msg = new String(bytes);
            LogConsumer.debug("Message Object Infos : {},messageBySql : {}", message.toString(), messageBySql);
            try {
                LogConsumer.info("received msg : {} ,messageBySql: {} ", msg, messageBySql);
                SdkOrderAction sdkOrderAction = this.handleMessage(msg);
                // This only logs; the Suspend result itself comes from covertAction below.
                if (sdkOrderAction != null && SdkOrderAction.SUSPEND.getCode().equalsIgnoreCase(sdkOrderAction.getCode())) {
                    LogConsumer.error(ReturnCode.CONSUME_MESSAGE_FAILED,
                            " Consumer return SUSPEND,  will retry consume later. message : {} ,messageBySql: {}", msg, messageBySql);
                }
                orderAction = covertAction(sdkOrderAction);
            } catch (Exception e) {
                LogConsumer.error(ReturnCode.CONSUME_MESSAGE_THROW_EXCEPTION, "Consumer throw exception,Failed to handle message!,the message will been dropped!!!," +
                        "message :  {} ", msg, e);
                // A thrown exception still acknowledges the message, so it is not redelivered and
                // only the error log keeps its content.
                orderAction = OrderAction.Success;
            }
            LogConsumer.info("handleMessage orderAction {} ", orderAction.toString());
        }
        List<String> recvEndpoints = new ArrayList<>();
        // The local endpoint, read from the shared client properties, is recorded as the single
        // receiver.
        recvEndpoints.add(endpoint);
        saveProduceMsgToQueue(startSendDate, endpoint, msg, recvEndpoints);
        return orderAction;
    }

    /**
     * Compares codes in upper case. A code of "success" becomes "SUCCESS", which equals
     * OrderAction.Success upper-cased, so it gives Success. "suspend" or any other code gives
     * Suspend, and a null action gives Success.
     */
    private OrderAction covertAction(SdkOrderAction sdkOrderAction) {
        if (sdkOrderAction == null) {
            return OrderAction.Success;
        }
        String sdkOrderActionStr = sdkOrderAction.getCode().toUpperCase();
        String success = OrderAction.Success.toString().toUpperCase();
        if (success.equals(sdkOrderActionStr)) {
            return OrderAction.Success;
        } else {
            return OrderAction.Suspend;
        }
    }

    /**
     * 保存消息内容日志到日志队列中
     *
     * @param startSendDate 信息发送日期
     * @param endpoint      当前节点主题
     * @param msg           消息内容
     * @param recvEndpoints 消息接受方的节点主题
     */
    private void saveProduceMsgToQueue(Date startSendDate, String endpoint, String msg, List<String> recvEndpoints) {
        MsgLogDto msgLogDto = new MsgLogDto();
        msgLogDto.setOperateTime(startSendDate);
        msgLogDto.setEndPoint(endpoint);
        msgLogDto.setMsgContent(msg);
        msgLogDto.setOperateType(OperateType.RECV.type);
        // End time is taken now, after the handler has returned or thrown.
        msgLogDto.setOperateEndTime(new Date());
        msgLogDto.setRecvEndpoints(recvEndpoints);
        // The entry is only queued here; this method writes nothing itself.
        SdkDataBaseContainer.MESSAGE_LOG_QUEUE.offer(msgLogDto);
    }
}
