/*
 * Holds two groups of connection settings in one mutable bean. One group is userName, password,
 * hostName, port, and the exchange and queue names that the rb-prefixed fields tie to RabbitMQ.
 * The other is accessKey, secretKey, onsAddr, the producer and consumer IDs, consumerTopic,
 * consumerBySql and consoleAddress. Every field starts null and no setter validates its value.
 */
package com.dranovik.esb.dto;

import java.io.Serializable;

/**
 * ESB服务端下发的MQ连接信息(RabbitMQ及RocketMQ)
 */
public class MqInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;

    private String password;

    private String hostName;

    /**
     * port is a String, so callers needing a number must parse it: Integer.parseInt("5672") gives
     * 5672, while a null or non-numeric value throws NumberFormatException.
     */
    private String port;

    private String rbMqExchange;

    /**
     * rbMqExchangeType is free text; nothing here restricts it to the exchange types the broker
     * accepts.
     */
    private String rbMqExchangeType;

    private String sendQueueName;

    private String recvQueueName;

    /**
     * requestControl and msgLength are Long rather than long, so an absent value stays null
     * instead of becoming 0; unboxing a null into a long throws NullPointerException, so check for
     * null before any arithmetic.
     */
    private Long requestControl;

    private Long msgLength;

    /**
     * accessKey, secretKey and consoleAddress line up with MqConfig's accessKey, secretKey and
     * url, so an MqConfig can be filled from these values.
     */
    private String accessKey;

    private String secretKey;

    private String onsAddr;

    private String producerId;

    private String consumerId;

    private String consumerTopic;

    private String consumerBySql;

    private String consoleAddress;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getRbMqExchange() {
        return rbMqExchange;
    }

    public void setRbMqExchange(String rbMqExchange) {
        this.rbMqExchange = rbMqExchange;
    }

    public String getRbMqExchangeType() {
        return rbMqExchangeType;
    }

    public void setRbMqExchangeType(String rbMqExchangeType) {
        this.rbMqExchangeType = rbMqExchangeType;
    }

    public String getSendQueueName() {
        return sendQueueName;
    }

    public void setSendQueueName(String sendQueueName) {
        this.sendQueueName = sendQueueName;
    }

    public String getRecvQueueName() {
        return recvQueueName;
    }

    public void setRecvQueueName(String recvQueueName) {
        this.recvQueueName = recvQueueName;
    }

    public Long getRequestControl() {
        return requestControl;
    }

    public void setRequestControl(Long requestControl) {
        this.requestControl = requestControl;
    }

    public Long getMsgLength() {
        return msgLength;
    }

    public void setMsgLength(Long msgLength) {
        this.msgLength = msgLength;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getOnsAddr() {
        return onsAddr;
    }

    public void setOnsAddr(String onsAddr) {
        this.onsAddr = onsAddr;
    }

    public String getProducerId() {
        return producerId;
    }

    public void setProducerId(String producerId) {
        this.producerId = producerId;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getConsumerTopic() {
        return consumerTopic;
    }

    public void setConsumerTopic(String consumerTopic) {
        this.consumerTopic = consumerTopic;
    }

    public String getConsumerBySql() {
        return consumerBySql;
    }

    public void setConsumerBySql(String consumerBySql) {
        this.consumerBySql = consumerBySql;
    }

    public String getConsoleAddress() {
        return consoleAddress;
    }

    public void setConsoleAddress(String consoleAddress) {
        this.consoleAddress = consoleAddress;
    }
}
