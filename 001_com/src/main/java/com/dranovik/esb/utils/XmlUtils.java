package com.dranovik.esb.utils;

import com.dranovik.esb.dto.MessageHead;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmlUtils {

  /**
   * 从报文头获取关键属性信息
   *
   * @param msg 报文
   *
   * @return MessageHead 报文的关键属性信息
   */
  public static MessageHead getMessageHead(final String msg) {

    if (StringUtils.isEmpty(msg)) {
      return null;
    }

    MessageHead messageHead = new MessageHead();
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

  public static String getMsgPriTag(final String msg) {
    if (StringUtils.isEmpty(msg)) {
      return null;
    }
    return StringUtils.substringBetween(msg, "<TYPE>", "</TYPE>");
  }

  public static String getMgId(final String msg) {
    if (StringUtils.isEmpty(msg)) {
      return null;
    }
    return StringUtils.substringBetween(msg, "<MGID>", "</MGID>");
  }

  public static boolean isXml(final String msg) {
    boolean isXml = true;
    if (StringUtils.isEmpty(msg)) {
      return false;
    }
    try {
      parseXml(msg);
    } catch (DocumentException e) {
      isXml = false;
    }
    return isXml;
  }

  /**
   * 解析XML文本, 不加载外部实体和外部DTD
   */
  static Document parseXml(final String text) throws DocumentException {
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
