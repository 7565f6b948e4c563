/*
 * Reads message-head fields by finding the text between literal tag pairs, not by parsing, so
 * those helpers do not need well-formed XML. isXml and parseXml use a dom4j SAXReader with
 * external general entities, external parameter entities and external DTD loading turned off. The
 * boolean checks repeat the head-completeness and sender checks of ValidateMessageUtils as plain
 * true/false results.
 */
package com.dranovik.esb.utils;

import com.dranovik.esb.dto.MessageHead;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmlUtils {

  /**
   * 解析报文头
   * 
   * @return TYPE(报文一级分类码)/STYP(报文二级分类码)/SNDR(发送方)/RCVR(接收方)/MGID(报文交易id)
   */
  public static MessageHead getMessageHead(String msg) {
    if (StringUtils.isEmpty(msg)) {
      return null;
    }

    // An empty message returns null instead of a head with all fields unset.
    MessageHead messageHead = new MessageHead();

    // RCVR is read here but is not required by any completeness check in these files.
    String sndr = StringUtils.substringBetween(msg, "<SNDR>", "</SNDR>");
    String type = StringUtils.substringBetween(msg, "<TYPE>", "</TYPE>");
    String styp = StringUtils.substringBetween(msg, "<STYP>", "</STYP>");
    String rcvr = StringUtils.substringBetween(msg, "<RCVR>", "</RCVR>");
    String mgid = StringUtils.substringBetween(msg, "<MGID>", "</MGID>");

    messageHead.setSndr(sndr);
    messageHead.setType(type);
    messageHead.setStyp(styp);
    messageHead.setRcvr(rcvr);
    messageHead.setMgid(mgid);
    return messageHead;
  }

  /**
   * 获取报文一级分类码
   */
  public static String getMsgPriTag(String msg) {
    if (StringUtils.isEmpty(msg)) {
      return null;
    }
    return StringUtils.substringBetween(msg, "<TYPE>", "</TYPE>");
  }

  /**
   * 获取报文交易id
   */
  public static String getMgId(String msg) {
    if (StringUtils.isEmpty(msg)) {
      return null;
    }
    return StringUtils.substringBetween(msg, "<MGID>", "</MGID>");
  }

  /**
   * 获取发送方
   */
  public static String getSndr(String msg) {
    if (StringUtils.isEmpty(msg)) {
      return null;
    }
    return StringUtils.substringBetween(msg, "<SNDR>", "</SNDR>");
  }

  /**
   * 判断是否是XML字符串
   */
  public static boolean isXml(String msg) {
    // The features are set inside the try, so a SAXException from a feature the parser does not
    // support also yields false. Only DocumentException and SAXException are caught; other
    // exceptions propagate.
    boolean isXml = true;
    if (StringUtils.isEmpty(msg)) {
      return false;
    }
    try {
      // 不解析外部实体
      SAXReader reader = new SAXReader();
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      reader.read(new StringReader(msg));
    } catch (DocumentException | SAXException e) {
      isXml = false;
    }
    return isXml;
  }

  /**
   * 判断报文头完整性
   */
  public static boolean vaildateMsgHeadIntegrity(String msg) {
    MessageHead messageHead = getMessageHead(msg);
    // The fields start as empty strings, so a null head (empty message) falls through to false.
    String msgPriTag = "";
    String msgSecTag = "";
    String sndr = "";
    String msgId = "";

    if (messageHead != null) {
      sndr = messageHead.getSndr();
      msgSecTag = messageHead.getStyp();
      msgPriTag = messageHead.getType();
      msgId = messageHead.getMgid();
    }
    // Unlike ValidateMessageUtils.validateMessageIntegrity, DDTM is not required here.
    if (StringUtils.isEmpty(sndr) || StringUtils.isEmpty(msgSecTag)
        || StringUtils.isEmpty(msgPriTag) || StringUtils.isEmpty(msgId)) {
      // 报文头信息不完整
      return false;
    }
    return true;
  }

  /**
   * 验证发送方是否与 endpoint 一致
   */
  public static boolean validateSndr(String msg, String endpoint) {
    String sndr = getSndr(msg);
    // A missing SNDR returns false; otherwise the comparison ignores case.
    if (sndr == null || !sndr.equalsIgnoreCase(endpoint)) {
      return false;
    }
    return true;
  }

  /**
   * 解析XML文本, 不加载外部实体和外部DTD
   */
  static Document parseXml(final String text) throws DocumentException {
    // Setting the features is best effort here: if a feature is unsupported, the parse still goes
    // ahead with defaults, and parse errors reach the caller as DocumentException.
    SAXReader reader = new SAXReader();
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (SAXException e) {
      // 解析器不支持以上特性时按默认配置解析
    }
    return reader.read(new StringReader(text));
  }
}
