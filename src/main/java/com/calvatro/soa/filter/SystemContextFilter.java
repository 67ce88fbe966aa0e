/*
 * Copies each incoming request header into SoaSystemContext for the length of one request and
 * parses the companyId header into the context's company id. The constructor sets the context's
 * default company id from a string, keeping a built-in constant when the string is blank or not a
 * number. The context is cleaned after the chain returns, even when it throws.
 */
package com.calvatro.soa.filter;

import com.calnevel.cloud.osoa.cloud.SoaSystemContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

public class SystemContextFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(SystemContextFilter.class);

    public static final String COMPANY_ID_HEADER_KEY = "companyId";
    /**
     * Fallback used when the constructor argument is blank or cannot be parsed.
     */
    private static final Long DEFAULT_COMPANY_ID = 2915L;

    public SystemContextFilter(String defaultCompanyIdStr) {
        Long defaultCompanyId = DEFAULT_COMPANY_ID;
        if (StringUtils.isNotBlank(defaultCompanyIdStr)) {
            try {
                // A value such as "abc" throws NumberFormatException, which is logged, and the
                // constant stays.
                defaultCompanyId = Long.valueOf(defaultCompanyIdStr);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        SoaSystemContext.setDefaultCompanyId(defaultCompanyId);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        try {
            handleWithHeaderIntoContext(request);
            chain.doFilter(request, response);
        } finally {
            // Runs in finally so this request's entries are not left in the context for later
            // ones.
            SoaSystemContext.clean();
        }
    }

    private void handleWithHeaderIntoContext(ServletRequest request) {
        try {
            HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            // 需要跳过额外处理的header-key 列表
            List<String> skipList = Lists.newArrayList(COMPANY_ID_HEADER_KEY, "host", "content-length", "transfer-encoding", "connection", "accept-encoding");
            resolveHeadersWithOther(httpServletRequest, skipList);

            String companyIdStr = httpServletRequest.getHeader(SystemContextFilter.COMPANY_ID_HEADER_KEY);
            if (StringUtils.isNotBlank(companyIdStr)) {
                // A non-numeric value throws here and is caught below; headers already copied
                // stay, and the request continues without a company id.
                Long companyId = Long.valueOf(companyIdStr);
                SoaSystemContext.setCompanyId(companyId);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    // 默认处理request中的header-info 放到 SoaSystemContext 中
    private void resolveHeadersWithOther(HttpServletRequest request, List<String> skipList) {

        Enumeration<String> enumeration = request.getHeaderNames();

        while (enumeration.hasMoreElements()) {
            String name = enumeration.nextElement();
            // The match ignores case, so Host and HOST are skipped too.
            if (skipList != null && skipList.stream().anyMatch(name::equalsIgnoreCase)) {
                continue;
            }
            // For a repeated header only the first value is stored.
            String value = request.getHeader(name);

            SoaSystemContext.put(name, value);
        }
    }
}
