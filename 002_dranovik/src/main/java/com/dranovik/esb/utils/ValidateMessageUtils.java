/*
 * Checks an outgoing producer message in stages before it is sent: that it is non-empty, parseable
 * XML; that its head is complete and its sender matches the configured endpoint; that route rules
 * allow its subtype and receiver; and that requests are not sent too often. Each method returns
 * null when its check passes. On failure it returns a failed ProducerSendResult with the matching
 * ReturnCode and logs the endpoint, reason and message locally. The head-based checks take a
 * MessageHead, such as the one XmlUtils.getMessageHead builds. validateProduceMessageLogic trims
 * the subtype, so it expects a head with a non-null STYP, which validateMessageIntegrity requires.
 */
package com.dranovik.esb.utils;

import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.container.ExpiringBlockLinkedReqeCache;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.dto.MessageHead;
import com.dranovik.esb.dto.ProducerSendResult;
import com.dranovik.esb.dto.ReloadRoueRulesDto;
import com.dranovik.esb.logging.LogProducer;

import java.util.List;
import java.util.Map;

public class ValidateMessageUtils {

  /**
   * 验证消息格式: 是否为空 / 是否为XML
   */
  public static ProducerSendResult validateMessageFormat(String msg) {
    ProducerSendResult producerSendResult = null;
    // The endpoint is read only for logging here; the later checks also compare against it or look
    // it up.
    String endPoint = SdkClientConfigUtil.getEndpoint();
    if (StringUtils.isEmpty(msg)) {
      producerSendResult = new ProducerSendResult(false, ReturnCode.XML_ISEMPTY);
      LogProducer.errorLocal("{} producer empty message , {} - {} ... ", endPoint,
          ReturnCode.XML_ISEMPTY.getCode(), ReturnCode.XML_ISEMPTY.getDesc());
      return producerSendResult;
    }
    // isXml also returns false for empty input, but the empty case is caught first so it gets its
    // own XML_ISEMPTY code.
    boolean isXml = XmlUtils.isXml(msg);
    if (!isXml) {
      producerSendResult = new ProducerSendResult(false, ReturnCode.XML_ILLEGAL);
      LogProducer.errorLocal(ReturnCode.XML_ILLEGAL, "{} - {},  msg: {} ", endPoint,
          ReturnCode.XML_ILLEGAL.getDesc(), msg);
      return producerSendResult;
    }
    // This line is reached only for non-empty, well-formed XML, so the result is still null and
    // callers treat that as a pass.
    return producerSendResult;
  }

  public static ProducerSendResult validateMessageIntegrity(String msg, MessageHead messageHead) {
    ProducerSendResult producerSendResult = null;
    String endPoint = SdkClientConfigUtil.getEndpoint();
    String sndr = messageHead.getSndr();
    String styp = messageHead.getStyp();
    String type = messageHead.getType();
    String mgid = messageHead.getMgid();

    // DDTM is read from the raw text instead of the head, and it is required just like the four
    // head fields.
    String ddtm = StringUtils.substringBetween(msg, "<DDTM>", "</DDTM>");

    if (StringUtils.isEmpty(sndr) || StringUtils.isEmpty(styp) || StringUtils.isEmpty(type)
        || StringUtils.isEmpty(mgid) || StringUtils.isEmpty(ddtm)) {
      producerSendResult = new ProducerSendResult(false, ReturnCode.MESSAGE_HEAD_NO_INTEGRITY);
      LogProducer.errorLocal(ReturnCode.MESSAGE_HEAD_NO_INTEGRITY, "{} - {},  msg: {} ", endPoint,
          ReturnCode.MESSAGE_HEAD_NO_INTEGRITY.getDesc(), msg);
      return producerSendResult;
    }
    // 判断发送方是否与凭证一致
    if (!(!StringUtils.isEmpty(sndr) && sndr.equalsIgnoreCase(endPoint))) {
      producerSendResult = new ProducerSendResult(false, ReturnCode.XML_ILLEGAL_SNDR);
      LogProducer.errorLocal(ReturnCode.XML_ILLEGAL_SNDR, "{} - {},  msg: {} ", endPoint,
          ReturnCode.XML_ILLEGAL_SNDR.getDesc(), msg);
      return producerSendResult;
    }
    return null;
  }

  /**
   * 验证生产者发送消息逻辑: 判断该服务终端是否有该发送报文权限 /报文接收方字段与路由规则是否匹配
   */
  public static ProducerSendResult validateProduceMessageLogic(String serviceType, String msg,
      MessageHead messageHead, boolean isBridge) {
    ProducerSendResult producerSendResult = null;
    String endPoint = SdkClientConfigUtil.getEndpoint();
    String recv = messageHead.getRcvr();
    String type = messageHead.getType();
    String styp = messageHead.getStyp();
    // 判断当前服务凭证是否有自己endpoint的映射关系
    if (SdkClientBaseContainer.SDK_CLIENT_ROUTE_RULES_CONTAINER.isEmpty()) {
      producerSendResult = new ProducerSendResult(false, ReturnCode.NO_MSG_ROUTE_RULES);
      LogProducer.errorLocal(ReturnCode.NO_MSG_ROUTE_RULES, "{} - {} - {},  msg: {} ", endPoint,
          serviceType, ReturnCode.NO_MSG_ROUTE_RULES.getDesc(), msg);
      return producerSendResult;
    }

    ReloadRoueRulesDto reloadRoueRulesDto =
        SdkClientBaseContainer.SDK_CLIENT_ROUTE_RULES_CONTAINER.get(endPoint);
    if (reloadRoueRulesDto == null) {
      producerSendResult = new ProducerSendResult(false, ReturnCode.NO_MSG_ROUTE_RULES);
      LogProducer.errorLocal(ReturnCode.NO_MSG_ROUTE_RULES, "{} - {} - {},  msg: {} ", endPoint,
          serviceType, ReturnCode.NO_MSG_ROUTE_RULES.getDesc(), msg);
      return producerSendResult;
    }

    Map<String, List<String>> routeRules = reloadRoueRulesDto.getRouteRules();
    if (CollectionsUtil.isEmpty(routeRules)) {
      producerSendResult = new ProducerSendResult(false, ReturnCode.NO_MSG_ROUTE_RULES);
      LogProducer.errorLocal(ReturnCode.NO_MSG_ROUTE_RULES, "{} - {} - {},  msg: {} ", endPoint,
          serviceType, ReturnCode.NO_MSG_ROUTE_RULES.getDesc(), msg);
      return producerSendResult;
    }

    // The lookup key is the trimmed subtype, so STYP " B01 " finds rules stored under "B01".
    List<String> recvEndpoints = routeRules.get(styp.trim());
    if (CollectionsUtil.isEmpty(recvEndpoints)) {
      producerSendResult = new ProducerSendResult(false, ReturnCode.NO_MSG_ROUTE_RULES);
      LogProducer.errorLocal(ReturnCode.NO_MSG_ROUTE_RULES, "{} - {} - {},  msg: {} ", endPoint,
          serviceType, ReturnCode.NO_MSG_ROUTE_RULES.getDesc(), msg);
      return producerSendResult;
    }
    else if (StringUtils.isNotEmpty(recv) && !recvEndpoints.contains(recv)) {
      // For endpoint E1, type T, subtype S and receiver R this gives "[E1 -> (T - S) -> R]".
      String noAddRoute = String.format("[%s -> (%s - %s) -> %s]", endPoint, type, styp, recv);
      StringBuilder errorMsg = new StringBuilder();
      errorMsg.append(endPoint);
      errorMsg.append(" can not produce this message to ").append(recv);
      errorMsg.append(" with this route rule ").append(noAddRoute);
      errorMsg.append(" , please contact system administrator to add this rules for Service Type ")
          .append(serviceType);

      producerSendResult = new ProducerSendResult(false, ReturnCode.PRODUCER_NO_AUTH);
      // The detailed text replaces the send description, so the caller sees which route is
      // missing.
      producerSendResult.setSendDesc(errorMsg.toString());
      LogProducer.errorLocal(ReturnCode.PRODUCER_NO_AUTH, "{} - {} - {},  msg: {} ", endPoint,
          serviceType, errorMsg.toString(), msg);
      return producerSendResult;
    }
    return null;
  }

  /**
   * 验证请求速度
   */
  public static ProducerSendResult validateProduceFrequency(String msg, String isRequest,
      Long requestControl) {
    // A null or zero control value turns off rate checking completely.
    if (requestControl == null || requestControl == 0) {
      return null;
    }

    ProducerSendResult producerSendResult = null;
    String endPoint = SdkClientConfigUtil.getEndpoint();
    // Only messages flagged "Y" (in any case) as requests are throttled; all others pass.
    if ("Y".equalsIgnoreCase(isRequest)) {
      // If ExpiringBlockLinkedReqeCache.offer returns false for this control value, the send is
      // rejected as too frequent.
      if (!ExpiringBlockLinkedReqeCache.offer(requestControl)) {
        producerSendResult = new ProducerSendResult(false, ReturnCode.SEND_REQE_INTERVAL_SHORT);
        LogProducer.errorLocal(ReturnCode.SEND_REQE_INTERVAL_SHORT, "{} - {},  msg: {} ", endPoint,
            ReturnCode.SEND_REQE_INTERVAL_SHORT.getDesc(), msg);
        return producerSendResult;
      }
    }
    return null;
  }

}
