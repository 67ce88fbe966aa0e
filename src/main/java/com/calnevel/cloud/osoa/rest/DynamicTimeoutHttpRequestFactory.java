/*
 * Lets each call set its own HTTP read timeout: a caller stores milliseconds in TimeoutContext on
 * its thread, and prepareConnection copies that value onto the connection after the factory's own
 * settings.
 */
package com.calnevel.cloud.osoa.rest;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class DynamicTimeoutHttpRequestFactory extends SimpleClientHttpRequestFactory {

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        // Runs first so the per-thread value overrides whatever read timeout the parent applied;
        // null leaves the parent's value untouched.
        super.prepareConnection(connection, httpMethod);
        Integer readTimeout = TimeoutContext.getReadTimeout();
        if (readTimeout != null) {
            connection.setReadTimeout(readTimeout);
        }
    }

    public static class TimeoutContext {

        private static final ThreadLocal<Integer> READ_TIMEOUT = new ThreadLocal<>();

        public static void setReadTimeout(Integer readTimeout) {
            READ_TIMEOUT.set(readTimeout);
        }

        public static Integer getReadTimeout() {
            return READ_TIMEOUT.get();
        }

        public static void remove() {
            READ_TIMEOUT.remove();
        }
    }
}
