/*
 * Holds message-queue naming settings as plain strings, grouped per channel into a send queue
 * name, a receive queue name and an exchange name. The class only carries these values; nothing
 * here opens connections or declares queues.
 */
package com.dranovik.esb.common.simple.bean;

import java.io.Serializable;

import lombok.Data;

@Data
public class MqDeclareBean implements Serializable {
    /**
     * A fixed serialVersionUID lets serialized instances stay readable after compatible field
     * additions.
     */
    private static final long serialVersionUID = 5675763143829126047L;

    private String wso2KeepAliveSendQueueName;
    private String wso2KeepAliveRecvQueueName;
    private String wso2KeepAliveExchangeName;

    private String esbKeepAliveSendQueueName;
    private String esbKeepAliveRecvQueueName;
    private String esbKeepAliveExchangeName;

    private String wso2MessageLogSendQueueName;
    private String wso2MessageLogRecvQueueName;
    private String wso2MessageLogExchangeName;

    private String wso2ErrorLogSendQueueName;
    private String wso2ErrorLogRecvQueueName;
    private String wso2ErrorLogExchangeName;

    private String noticeExchangeName;
    private String noticeRecvQueueName;
    /**
     * The notice group has a second receive queue, set apart for account-status-change notices.
     */
    private String noticeRecvQueueNameWithAccountStatusChange;
    private String noticeSendQueueName;

    private String wso2RequestExchangeName;
    private String wso2RequestRecvQueueName;
    private String wso2RequestSendQueueName;

    private String proxyAuditExchangeName;
    private String proxyAuditRecvQueueName;
    private String proxyAuditSendQueueName;

    /**
     * These unprefixed groups repeat the same send/receive/exchange layout as the prefixed groups
     * above.
     */
    private String keepAliveSendQueueName;
    private String keepAliveRecvQueueName;
    private String keepAliveExchangeName;

    private String messageLogSendQueueName;
    private String messageLogRecvQueueName;
    private String messageLogExchangeName;

    private String errorLogSendQueueName;
    private String errorLogRecvQueueName;
    private String errorLogExchangeName;

    // reload route rules
    private String reloadRouteRulesSendQueueName;
    private String reloadRouteRulesRecvQueueName;
    private String reloadRouteRulesExchangeName;
}
