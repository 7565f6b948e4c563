/*
 * String keys and codes for the ESB proxy. They cover JSON field names read from requests and
 * token responses (token, access_token, token_type, expires_in, header field), status flags, the
 * health-check value, and login, proxy, audit and proxy-type codes.
 */
package com.dranovik.esb.common.simple.constant;

public class EsbProxyConstant {

    public static final String TOKEN_KEY = "TOKEN_KEY";

    public static final String REFRESH_TOKEN_KEY = "REFRESH_TOKEN_KEY";

    public static final String REQUEST_BODY_JSON_KEY = "requestBody";

    public static final String REQUEST_CODE_JSON_KEY = "requestCode";

    public static final String USERNAME = "username";

    public static final String PASSWORD = "password";

    public static final String RESPONSE_DATA_JSON_KEY = "data";

    public static final String RESPONSE_MESSAGE_JSON_KEY = "message";

    public static final String RESPONSE_STATUS_JSON_KEY = "status";

    /**
     * Two spellings of the token field, token and access_token, are kept as separate keys.
     */
    public static final String RESPONSE_TOKEN_JSON_KEY = "token";

    public static final String RESPONSE_ACCESS_TOKEN_JSON_KEY = "access_token";

    public static final String RESPONSE_HEADER_TOKEN_FIELD_JSON_KEY = "header_token_field";

    public static final String RESPONSE_TOKEN_TYPE_JSON_KEY = "token_type";

    public static final String RESPONSE_EXPIRES_IN_JSON_KEY = "expires_in";

    public static final String HEALTH_CHECK_RESULT_UP = "UP";

    /**
     * Same values as CommonConstant.CONSTANT_Y and CONSTANT_N.
     */
    public static final String CONSTANTS_Y = "Y";

    public static final String CONSTANTS_N = "N";

    public static final String SUCCESS = "SUCCESS";

    public static final String FAIL = "FAIL";

    public static final String LOGIN = "LOGIN";

    public static final String PROXY = "PROXY";

    /**
     * Holds the same string as PROXY, so the two compare equal.
     */
    public static final String AUDIT_TYPE_RESPONSE = "PROXY";

    /**
     * Proxy type codes: REST or SOAP web service.
     */
    public static final String PROXY_TYPE_RESTFUL = "RESTFUL";

    public static final String PROXY_TYPE_WEBSERVICE = "WEBSERVICE";
}
