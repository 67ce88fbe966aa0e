/*
 * Builds a fresh header set with Content-Type application/json;charset=UTF-8 on each call, so
 * callers can add headers without touching a shared instance.
 */
package com.calvatro.soa.cloud.constant;

import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class RestHeaderConstants {

    public static HttpHeaders defaultHeader() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(new MediaType(MediaType.APPLICATION_JSON, StandardCharsets.UTF_8));
        return headers;
    }
}
