/*
 * Splits one DFDL XML message into one SdkMessage per DFLT child of the root. Each part is an MSG
 * document holding a copy of the source META plus a single DFLT. In each part STYP is rewritten
 * from DFDL to DFIE, and the message id gets the DFLT's position as a suffix. Each sharding key
 * comes from the airline prefix of that DFLT's FFID through AliMqClientUtils.getShardingKey.
 */
package com.dranovik.esb.utils;

import com.dranovik.esb.dto.SdkMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplitDfdlMessagegUtil {
  /**
   * 一个logger实例
   */
  static final Logger logger = LoggerFactory.getLogger(SplitDfdlMessagegUtil.class);

  private static final String HYPHEN = "-";


  /**
   * 拆分消息
   *
   * @param msg 源消息.
   *
   * @return 每个DFLT拆分出的消息列表.
   */

  public static List<SdkMessage> splitDfdlMsg(String msg) {
    List<SdkMessage> messages = new ArrayList<>();
    try {
      Document document = XmlUtils.parseXml(msg);
      Element rootElement = document.getRootElement();
      Element meta = rootElement.element("META");
      Element cloneMeta = (Element) meta.clone();

      Document newDocument = DocumentHelper.createDocument();
      Element eMsg = newDocument.addElement("MSG");
      eMsg.add(cloneMeta);

      // One MSG document is reused: each DFLT is added, serialized and then removed, so each body
      // holds only META and the current DFLT.
      Iterator<Element> elementIterator = rootElement.elementIterator();
      // Only DFLT elements are counted, starting at 1, so the first part gets the suffix -1.
      int i = 1;
      while (elementIterator.hasNext()) {
        Element next = elementIterator.next();
        if (next != null) {
          if ("DFLT".equalsIgnoreCase(next.getName())) {

            SdkMessage sdkMessage = new SdkMessage();
            Element dflt = (Element) next.clone();
            eMsg.add(dflt);
            String body = newDocument.asXML();
            //将STYP改成DFIE
            body = body.replaceAll("<STYP>DFDL</STYP>", "<STYP>DFIE</STYP>");
            sdkMessage.setMsg(replaceMsg(body, i));

            String ffid = dflt.element("FFID").getText();
            String airlines = ffid.split(HYPHEN)[0];
            String shardingKey = AliMqClientUtils.getShardingKey(airlines);
            sdkMessage.setShardingKey(shardingKey);

            messages.add(sdkMessage);
            eMsg.remove(dflt);
            i++;
          }
        }
      }

    } catch (DocumentException e) {
      // Errors from parsing are logged, and whatever was split so far is returned.
      logger.error("split dfdl error", e);
    }
    return messages;
  }

  /**
   * 替换MGID
   */
  public static String replaceMsg(String body, int i) {
    String mgId = XmlUtils.getMgId(body);
    if (mgId == null) {
      mgId = "";
    }
    String newMgId = mgId + "-" + i;
    // replace swaps every occurrence of the id in the body, so id M1 with i 2 becomes M1-2. When
    // no id is found, the body is returned unchanged.
    return mgId.isEmpty() ? body : body.replace(mgId, newMgId);
  }
}
