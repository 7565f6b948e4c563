/*
 * Builds and sends signed form POSTs to the console API. getPublicParas assembles the shared keys
 * and gets the region through a separate signed call to the region list. Call signs whatever
 * sorted map it receives and returns the reply body as text. The signature covers only the
 * parameter values joined in key order, so every key must be in the map before Call runs.
 */
package com.jalderix.mq.rocketmq.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.openservices.ons.api.impl.authority.OnsAuthSigner;
import com.jalderix.mq.rocketmq.exception.HttpCallException;
import com.jalderix.mq.rocketmq.model.MqConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 信息查询工具类
 */
public class HttpUtil {


    private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);


    /**
     * get public paras
     *
     * @return
     */
    public static TreeMap<String, String> getPublicParas(MqConfig mqConfig) throws HttpCallException {
        // A TreeMap keeps its keys sorted, and that order fixes the order in which combineContent
        // joins values for signing.
        TreeMap<String, String> paras = new TreeMap<>();
        paras.put("_accesskey", mqConfig.getAccessKey());
        paras.put("_platform", mqConfig.getPlatform());
        paras.put("_regionId", getRegionId(mqConfig));
        paras.put("__preventCache", String.valueOf(System.currentTimeMillis()));
        return paras;
    }

    /**
     * http call
     *
     * @param paras
     * @return
     * @throws HttpCallException
     */
    protected static String Call(TreeMap<String, String> paras, String api, MqConfig mqConfig) throws HttpCallException {
        // Removing an old _signature lets a map be signed again; findAllTopics reuses one map for
        // three calls, and a stale signature would otherwise be signed into the new one.
        paras.remove("_signature");
        String sign = combineContent(paras);
        String signature = OnsAuthSigner.calSignature(sign, mqConfig.getSecretKey());
        paras.put("_signature", signature);
        List<NameValuePair> data = new ArrayList<>();
        for (Map.Entry<String, String> entry : paras.entrySet()) {
            data.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        // The client is closed when the block exits, and any failure inside it becomes an
        // HttpCallException that carries only the original message.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpEntity requestEntity = new UrlEncodedFormEntity(data, StandardCharsets.UTF_8);
            HttpPost httpPost = new HttpPost(mqConfig.getUrl() + api);
            httpPost.setEntity(requestEntity);
            CloseableHttpResponse res = httpClient.execute(httpPost);
            HttpEntity entity = res.getEntity();
            // A reply without a body returns the literal text "result:empty" instead of throwing,
            // and callers that parse JSON receive that string.
            if (entity == null) {
                return "result:empty";
            }
            return EntityUtils.toString(entity, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("http components 远程调用失败，error: {}", e.getMessage());
            throw new HttpCallException(e.getMessage());
        }
    }

    /**
     * 组合字符串值
     *
     * @param params
     * @return
     */
    private static String combineContent(Map<String, String> params) {
        // Keys are left out and no separator is used. For deleteTopic the signed input is the
        // values of __preventCache, _accesskey, _platform, _regionId and topic in that order,
        // because '_' sorts before lowercase letters and "__" sorts before "_a".
        StringBuilder sb = new StringBuilder("");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getValue());
        }
        return sb.toString();
    }


    /**
     * Every getPublicParas call triggers this extra request, and its map has no _regionId because
     * the region is what this request looks up.
     */
    private static String getRegionId(MqConfig mqConfig) throws HttpCallException {
        String regionResult = "";
        String api = "/json/region/list";

        TreeMap<String, String> paras = new TreeMap<>();
        paras.put("_accesskey", mqConfig.getAccessKey());
        paras.put("_platform", mqConfig.getPlatform());
        paras.put("__preventCache", String.valueOf(System.currentTimeMillis()));

        String result = Call(paras, api, mqConfig);

        JSONObject jsonObject = JSONObject.parseObject(result);
        JSONArray data = jsonObject == null ? null : jsonObject.getJSONArray("data");
        // A reply without a data array fails the whole operation. An empty array instead yields an
        // empty region id; otherwise the first region's regionId is used.
        if (data == null) {
            throw new HttpCallException("region list has no data: " + result);
        }
        List<Map<String, Object>> regionList = (List) data;
        if (regionList.size() > 0) {
            Map<String, Object> region = regionList.get(0);
            regionResult = (String) region.get("regionId");
        }
        return regionResult;
    }


}
