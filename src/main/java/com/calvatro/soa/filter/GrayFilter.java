/*
 * Captures the gray-routing headers dy-route-tag and gray-group into a thread-local for the length
 * of one request, so code running on that thread, such as outgoing SOA calls, can read them. The
 * value is removed in finally even when the chain throws.
 */
package com.calvatro.soa.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

public class GrayFilter extends OncePerRequestFilter {

    public static final ThreadLocal<GrayHeaderInfo> GRAY_HEADER_INFO_DATA = new ThreadLocal<>();

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        try {
            // A missing header gives a null field, but the holder itself is set while the chain
            // runs.
            GRAY_HEADER_INFO_DATA.set(new GrayHeaderInfo(request.getHeader("dy-route-tag"), request.getHeader("gray-group")));
            chain.doFilter(request, response);
        } finally {
            GRAY_HEADER_INFO_DATA.remove();
        }
    }

    public static class GrayHeaderInfo {

        private final String routeTag;
        private final String grayGroup;

        public GrayHeaderInfo(String routeTag, String grayGroup) {
            this.routeTag = routeTag;
            this.grayGroup = grayGroup;
        }

        public String getRouteTag() {
            return routeTag;
        }

        public String getGrayGroup() {
            return grayGroup;
        }
    }
}
