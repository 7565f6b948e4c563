/*
 * Sends JSON POST requests and query-string GET requests to the SDK server, taking its host and
 * port from the shared client properties and appending the given method as the URL path. Both
 * calls read a 200 response body as UTF-8 text and return an empty string for any other status.
 * Both log and rethrow I/O errors, and they disconnect in finally. Client configuration must be
 * loaded before either call, or the URL contains null.
 */
package com.dranovik.esb.utils;

import com.dranovik.esb.common.simple.constant.enums.ReturnCode;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.logging.LoggerProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtil {

    private static final String LOGGER_INNER = "HttpUtil";

    /**
     * doPost
     *
     * @param serviceName 服务名
     * @param method      请求方法
     * @param jsonParams  请求参数
     * @return responseValue，返回的响应参数
     * @throws IOException IOException
     */
    public static String doPost(String serviceName, String method, String jsonParams) throws IOException {
        LoggerProxy.info("doPost() {}", LOGGER_INNER);
        String responseValue = "";
        StringBuilder result = new StringBuilder();
        HttpURLConnection httpUrlConnection = null;
        try {
            String postUrl = getPrefixUrl() + method;
            URL url = new URL(postUrl);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            LoggerProxy.info("{} - url {}, url method {}, url params {}", LOGGER_INNER, postUrl, method, jsonParams);
            // 设置是否输出数据
            httpUrlConnection.setDoOutput(true);
            // 不使用缓存
            httpUrlConnection.setUseCaches(false);
            // 设置请求方式
            httpUrlConnection.setRequestMethod("POST");
            //添加内容类型
            httpUrlConnection.setRequestProperty("Content-Type", "application/json");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Charset", "UTF-8");
            // Connect and read each time out after 30 seconds by throwing SocketTimeoutException,
            // an IOException that the catch below handles.
            httpUrlConnection.setConnectTimeout(30 * 1000);
            httpUrlConnection.setReadTimeout(30 * 1000);
            //添加请求参数
            if (StringUtils.isNotEmpty(jsonParams)) {
                // A body is written only for non-empty params; otherwise the POST goes out without
                // one.
                try (OutputStream outputStream = httpUrlConnection.getOutputStream()) {
                    outputStream.write(jsonParams.getBytes(StandardCharsets.UTF_8));
                    outputStream.flush();
                }
            }
            // getResponseCode sends the request if it has not been sent yet and blocks until the
            // status line arrives.
            int responseStatusCode = httpUrlConnection.getResponseCode();
            // A non-200 status is only logged, so callers get the same empty string they would get
            // for an empty 200 body.
            if (responseStatusCode != 200) {
                LoggerProxy.info("{}\t- {} is abnormal , service response status {}", LOGGER_INNER, serviceName, responseStatusCode);
                return responseValue;
            }
            // readLine drops line breaks, so a multi-line body comes back joined into one line.
            try (BufferedReader bufferedReaderResponse = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream(), StandardCharsets.UTF_8))) {
                String responseValueTmp;
                while ((responseValueTmp = bufferedReaderResponse.readLine()) != null) {
                    result.append(responseValueTmp);
                }
            }
            responseValue = result.toString();
            LoggerProxy.info("{}\t- {} is normal , response {} ", LOGGER_INNER, serviceName, responseValue);
        } catch (IOException e) {
            LoggerProxy.error(ReturnCode.CALL_REST_API_FAILED, "{} unreached ", serviceName, e);
            throw e;
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
        return responseValue;
    }


    /**
     * doGet
     *
     * @param serviceName 服务
     * @param method      方法
     * @param params      参数
     * @return responseValue，返回的响应参数
     * @throws IOException IOException
     */
    public static String doGet(String serviceName, String method, Map<String, String> params) throws IOException {
        LoggerProxy.info("doGet() {}", LOGGER_INNER);
        String responseValue = "";
        StringBuilder result = new StringBuilder();
        HttpURLConnection httpUrlConnection = null;
        try {
            StringBuilder getUrl = new StringBuilder(getPrefixUrl() + method);
            // Null or empty params produce a URL with no query string.
            if (params != null && params.size() != 0) {
                getUrl.append("?");
                for (String key : params.keySet()) {
                    String value = params.get(key);
                    // Keys and values are form-encoded as UTF-8, and a null value becomes the text
                    // null. Order follows the map's iteration, so {a=1, b=x y} gives ?a=1&b=x+y&
                    // before trimming.
                    getUrl.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(value), "UTF-8")).append("&");
                    LoggerProxy.info(" url params [ paramKey = {} , paramValue = {} ] ", key, value);
                }
                // Removes the trailing ampersand that the loop leaves.
                getUrl = new StringBuilder(getUrl.substring(0, getUrl.length() - 1));
            }
            LoggerProxy.info("{} - url {}, url method {}, url params {}", LOGGER_INNER, getUrl.toString(), method, params);
            URL url = new URL(getUrl.toString());
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setDoOutput(false);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Charset", "UTF-8");
            // GET calls time out sooner than POST calls: after 10 seconds for connect and for
            // read.
            httpUrlConnection.setConnectTimeout(10 * 1000);
            httpUrlConnection.setReadTimeout(10 * 1000);
            httpUrlConnection.connect();
            int responseStatusCode = httpUrlConnection.getResponseCode();
            if (responseStatusCode != 200) {
                LoggerProxy.info("@@@@@@@@@@\t{} is abnormal , service reponse status {}", serviceName, responseStatusCode);
                return responseValue;
            }
            try (BufferedReader bufferedReaderResponse = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream(), StandardCharsets.UTF_8))) {
                String responseValueTmp;
                while ((responseValueTmp = bufferedReaderResponse.readLine()) != null) {
                    result.append(responseValueTmp);
                }
            }
            responseValue = result.toString();
            LoggerProxy.info("@@@@@@@@@@ {} is normal , service response status {} , service response information {} ", serviceName, responseStatusCode, responseValue);
        } catch (IOException e) {
            // Unlike doPost, this passes only the service name to the logger, not the exception.
            LoggerProxy.error(ReturnCode.CALL_REST_API_FAILED, "@@@@@@@@@@ {} service is abnormal ", serviceName);
            throw e;
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
        return responseValue;
    }

    /**
     * 获取前置服务域名
     *
     * @return 域名
     */
    private static String getPrefixUrl() {
        // Both values are read on every call, so a change to the shared properties applies to the
        // next request. A missing key is concatenated as the text null.
        String serverIp = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_SERVER_IP");
        String serverPort = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_SERVER_PORT");
        return "http://" + serverIp + ":" + serverPort;
    }


}
