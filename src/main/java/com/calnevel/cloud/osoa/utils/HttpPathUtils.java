/*
 * Builds a request URL by prefixing a path with the gateway base URL read from a system property.
 */
package com.calnevel.cloud.osoa.utils;

public class HttpPathUtils {

    // 网关地址, 如 http://127.0.0.1:18081
    public static final String GATEWAY_URL_KEY = "soa.gateway.url";

    public static String requestUrl(String path) {
        return System.getProperty(GATEWAY_URL_KEY) + "/" + path;
    }
}
