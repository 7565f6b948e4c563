package com.dranovik.esb.utils;

import com.dranovik.esb.constants.ReturnCode;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.logging.LoggerProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * <p>Description: http util </p>
 */
public class HttpUtil {

  /**
   * 日志内部内容
   */
  private static final String LOGGER_INNER = "HttpUtil";


  /**
   * post 提交数据
   */
  public static String doPost(String serviceName, String method, String jsonParams)
      throws IOException {
    LoggerProxy.info("doPost() {}", LOGGER_INNER);
    String responseValue = "";
    StringBuilder result = new StringBuilder();
    try {
      String postUrl = getPrefixUrl() + method;
      URL url = new URL(postUrl);
      HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
      LoggerProxy.info("{} - url {}, url method {}, url params {}", LOGGER_INNER, postUrl, method,
          jsonParams);
      httpUrlConnection.setDoOutput(true);
      // 设置是否使用缓存
      httpUrlConnection.setUseCaches(false);
      /**
       请求方式
       * Method=GET 查询，获取资源
       *
       * Method=POST 完成特定的请求，一般用于添加操作
       *
       * Method=HEAD 类似GET请求，返回响应中没有具体内容，用于获取报头
       *
       * Method=PUT 从客户端向服务端传送的数据取代制定的内容
       *
       * Method=DELETE 请求服务器移除Request-URI所标识的资源
       *
       * Method=TRACE 回显服务器收到的请求，用于测试或诊断
       *
       */
      httpUrlConnection.setRequestMethod("POST");
      //传入方法参数: Content-Type: application/json 编码: UTF-8 不同于 ContentType="text/html; charset=utf-8"
      httpUrlConnection.setRequestProperty("Content-Type", "application/json");
      // 建立连接方式
      httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
      //设置字符集
      httpUrlConnection.setRequestProperty("Charset", "UTF-8");
      //设置连接超时
      httpUrlConnection.setConnectTimeout(10 * 1000);
      httpUrlConnection.setReadTimeout(10 * 1000);
      //判断传入参数是否为空
      if (StringUtils.isNotEmpty(jsonParams)) {
        //（返回字节输出流）
        OutputStream outputStream = httpUrlConnection.getOutputStream();
        //将参数转换成字节写入输出流
        outputStream.write(jsonParams.getBytes());
        outputStream.flush();
      }
      //获取接口返回的响应码正常为200 不正常为 404 500
      //调用HttpURLConnection的getResponseCode()获取服务器返回的响应码。
      int responseStatusCode = httpUrlConnection.getResponseCode();
      //接口请求异常
      if (responseStatusCode != 200) {
        LoggerProxy.info("{}\t- {} is abnormal , service response status {}", LOGGER_INNER,
            serviceName,
            responseStatusCode);
        return responseValue;
      }
      //接口请求正常
      BufferedReader bufferedReaderResponse = new BufferedReader(
          new InputStreamReader(httpUrlConnection.getInputStream()));//读取服务器端返回的内容
      String responseValueTmp;
      while ((responseValueTmp = bufferedReaderResponse.readLine()) != null) {
        result.append(responseValueTmp);
      }
      responseValue = result.toString();

      LoggerProxy
          .info("{}\t- {} is normal , response {} ", LOGGER_INNER, serviceName,
              responseValue);
      //关闭资源，释放连接
      bufferedReaderResponse.close();
      httpUrlConnection.disconnect();
      return responseValue;
    } catch (IOException e) {
      LoggerProxy.error(ReturnCode.CALL_REST_API_FAILED, "{} - {} unreached ", LOGGER_INNER,
          serviceName, e);
      throw e;
    }
  }


  /**
   * get查询
   */
  public static String doGet(String serviceName, String method, Map<String, String> params)
      throws IOException {
    LoggerProxy.info("doGet() {}", LOGGER_INNER);
    String responseValue = "";
    StringBuilder result = new StringBuilder();
    try {
      //服务器地址
      StringBuilder getUrl = new StringBuilder(getPrefixUrl() + method);
      if (params != null && params.size() != 0) {
        getUrl.append("?");
        for (String key : params.keySet()) {
          String value = params.get(key);
          getUrl.append(key).append("=").append(value).append("&");
          LoggerProxy.info(" url params [ paramKey = {} , paramValue = {} ] ", key, value);
        }
        getUrl = new StringBuilder(getUrl.substring(0, getUrl.length() - 1));
      }
      LoggerProxy
          .info("{} - url {}, url method {}, url params {}", LOGGER_INNER, getUrl.toString(),
              method,
              params);
      URL url = new URL(getUrl.toString());
      HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
      httpUrlConnection.setDoOutput(false);
      httpUrlConnection.setDoInput(true);
      //设置是否使用缓存
      httpUrlConnection.setUseCaches(false);
      httpUrlConnection.setRequestMethod("GET");
      //设置请求格式
      httpUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      //建立连接方式
      httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
      httpUrlConnection.setRequestProperty("Charset", "UTF-8");
      //设置连接超时
      httpUrlConnection.setConnectTimeout(10 * 1000);
      httpUrlConnection.setReadTimeout(10 * 1000);
      httpUrlConnection.connect();

      //获取接口返回的响应码
      int responseStatusCode = httpUrlConnection.getResponseCode();
      //接口请求异常
      if (responseStatusCode != 200) {
        LoggerProxy.info("@@@@@@@@@@\t{} is abnormal , service reponse status {}", serviceName,
            responseStatusCode);
        return responseValue;
      }
      //接口请求正常
      BufferedReader bufferedReaderResponse = new BufferedReader(
          new InputStreamReader(httpUrlConnection.getInputStream()));//读取服务器端返回的内容
      String responseValueTmp;
      while ((responseValueTmp = bufferedReaderResponse.readLine()) != null) {

        result.append(responseValueTmp);

      }
      responseValue = result.toString();
      LoggerProxy
          .info("@@@@@@@@@@ {} is normal , service response status {} , service response information {} ",
              serviceName,
              responseStatusCode, responseValue);
      bufferedReaderResponse.close();
      httpUrlConnection.disconnect();
      return responseValue;
    } catch (IOException e) {
      LoggerProxy
          .error(ReturnCode.CALL_REST_API_FAILED, "@@@@@@@@@@ {} service is abnormal ", serviceName);
      throw e;
    }
  }

  /**
   * 获取前缀地址
   */
  private static String getPrefixUrl() {
    String serverIp = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_SERVER_IP");
    String serverPort = SdkClientBaseContainer.SDK_CLIENT_PROPERTIES.get("ESB_SDK_SERVER_PORT");
    return "http://" + serverIp + ":" + serverPort;
  }
}
