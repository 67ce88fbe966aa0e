/*
 * RestTemplate wired to the per-thread timeout factory, which treats every HTTP status as success.
 */
package com.calnevel.cloud.osoa.rest;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

public class SoaRestTemplate extends RestTemplate {

    public SoaRestTemplate() {
        super(new DynamicTimeoutHttpRequestFactory());
        // 4xx、5xx 的响应体交给调用方读取
        setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) {
                // With false, no exception is raised for 4xx or 5xx, so the body is extracted like
                // a 2xx one.
                return false;
            }
        });
    }
}
