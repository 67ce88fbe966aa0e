/*
 * Sends a proxied service call over HTTP through one shared SoaRestTemplate, which
 * initRestTemplate must set before invoke is used. invoke builds the URL from service id,
 * interface name, optional version and method path, sets a read timeout, serializes the arguments
 * to JSON and dispatches by request method. POST and PUT send that JSON with default headers plus
 * gray-routing and SoaSystemContext entries, GET appends a query string built from the argument
 * configs, and DELETE sends only the URL. A 4xx or 5xx answer to POST or GET is returned as the
 * raw body text; otherwise the body bytes are decoded to the generic return type.
 */
package com.calnevel.cloud.osoa.utils;

import com.calnevel.cloud.osoa.cloud.SoaSystemContext;
import com.calnevel.cloud.osoa.rest.DynamicTimeoutHttpRequestFactory;
import com.calnevel.cloud.osoa.rest.SoaRestTemplate;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentConfig;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentsConfig;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.cloud.constant.RestHeaderConstants;
import com.calvatro.soa.filter.GrayFilter;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.util.UriUtils;

public class RestClientUtils {

    private static final Logger log = LoggerFactory.getLogger(RestClientUtils.class);

    /**
     * Shared by every call; the first non-null template passed to initRestTemplate stays, and
     * later calls leave it unchanged.
     */
    private static SoaRestTemplate soaRestTemplate = null;

    public static void initRestTemplate(SoaRestTemplate soaRestTemplate) {

        if (RestClientUtils.soaRestTemplate == null) {
            synchronized (SoaRestTemplate.class) {
                if (RestClientUtils.soaRestTemplate == null) {
                    RestClientUtils.soaRestTemplate = soaRestTemplate;
                }
            }
        }
    }

    public static Object invoke(
            String serviceId,
            String interfaceName,
            String serviceVersion,
            Method method, Object[] args,
            Type genericReturnType,
            AnnotationMethodConfig methodProxyConfig,
            AnnotationArgumentsConfig argumentsConfig,
            RequestMethod requestMethod,
            AnnotationBaseConfig annotationBaseConfig) throws Exception {

        byte[] result = null;
        // Resolved before the try block, so a failure here happens before any timeout is stored.
        String url = resolveUrl(methodProxyConfig.getPath(), serviceId, interfaceName, serviceVersion);
        try {
            SoaRestTemplate restTemplate = soaRestTemplate;

            Integer methodTimeout = methodProxyConfig.getTimeout();
            Integer classTimeout = annotationBaseConfig.getSoaServiceClient().timeout();
            // The stored timeout is removed in the finally block so it does not outlive this call.
            prepareTimeout(methodTimeout, classTimeout);

            // Encoded once for every method, though only POST and PUT send it as a body; GET and
            // DELETE pass the raw args as URI template variables instead.
            String params = JsonCallSerializeUtils.encodeParams2String(args);
            switch (requestMethod) {
                case POST: {

                    HttpHeaders headers = RestHeaderConstants.defaultHeader();

                    // 对headers填充一些上下文相关信息
                    requestHeaderFillWithContext(headers);

                    HttpEntity<?> httpEntity = new HttpEntity<>(params, headers);

                    // args also fill any placeholders in the path, in order.
                    ResponseEntity<byte[]> responseEntity = restTemplate.postForEntity(url, httpEntity, byte[].class, args);

                    result = responseEntity.getBody();
                    HttpStatus statusCode = responseEntity.getStatusCode();
                    // Error responses skip JSON decoding and hand back the body as text, decoded
                    // with the platform default charset.
                    if (statusCode.series() == HttpStatus.Series.SERVER_ERROR || statusCode.series() == HttpStatus.Series.CLIENT_ERROR) {
                        Assert.notNull(result, "response body byte array 不能为null");
                        return new String(result);
                    }

                }
                break;
                case PUT: {
                    HttpHeaders headers = RestHeaderConstants.defaultHeader();
                    requestHeaderFillWithContext(headers);
                    // PUT returns no body, so result stays null when it reaches decodeParams.
                    restTemplate.put(url, new HttpEntity<>(params, headers), args);
                }
                break;
                case GET: {

                    String queryString = getQueryString(args, argumentsConfig);
                    // Placeholders are filled from args by position, and getQueryString then adds
                    // every configured argument again; with path getUserById/{id}, names [id,
                    // name] and args [1, "jack"] the URI ends in getUserById/1?id=1&name=jack.
                    URI uri = restTemplate.getUriTemplateHandler().expand(url, args);

                    // 存在 url 为类似 http://127.0.0.1:18081/HELLO-SERVICE/com.calnevel.cloud.osoa.api.JustPathController/getUserById/1?name=jack&sex=男
                    if (!StringUtils.isEmpty(queryString)) {
                        // The query string is already percent-encoded, so URI.create accepts
                        // non-ASCII values.
                        uri = URI.create(uri + "?" + queryString);
                    }

                    ResponseEntity<byte[]> getEntity = restTemplate.getForEntity(uri, byte[].class);

                    result = getEntity.getBody();
                    HttpStatus statusCode = getEntity.getStatusCode();
                    if (statusCode.series() == HttpStatus.Series.SERVER_ERROR || statusCode.series() == HttpStatus.Series.CLIENT_ERROR) {
                        Assert.notNull(result, "response body byte array 不能为null");
                        return new String(result);
                    }
                }
                break;
                case DELETE: {
                    restTemplate.delete(url, args);
                }
                break;
                default:
                    break;
            }

            return JsonCallSerializeUtils.decodeParams(result, genericReturnType);
        } finally {
            DynamicTimeoutHttpRequestFactory.TimeoutContext.remove();
        }
    }

    /**
     * Pairs each configured name with the argument at the same index; a null config or an empty
     * list yields "", and then no "?" is appended. A null argument becomes the text "null" through
     * String.valueOf.
     */
    private static String getQueryString(Object[] args, AnnotationArgumentsConfig argumentsConfig) {

        if (argumentsConfig != null) {

            StringBuilder queryStringBuilder = new StringBuilder();
            List<AnnotationArgumentConfig> argumentConfigs = argumentsConfig.getArgumentConfigs();

            for (int i = 0; i < argumentConfigs.size(); i++) {
                String requestParamName = argumentConfigs.get(i).getName();
                // Encoding the value keeps a literal & or = inside it from splitting the pair.
                String requestParamValue = UriUtils.encode(String.valueOf(args[i]), "UTF-8");

                // Only the first pair goes without a leading &.
                if (i == 0) {
                    queryStringBuilder.append(requestParamName).append("=").append(requestParamValue);
                } else {
                    queryStringBuilder.append("&").append(requestParamName).append("=").append(requestParamValue);
                }
            }
            return queryStringBuilder.toString();
        }
        return "";
    }

    /**
     * A positive method timeout wins, then a positive class timeout; if neither is positive
     * nothing is set and the request factory keeps its default. Example: method 0, class 3000
     * gives 3000.
     */
    private static void prepareTimeout(Integer methodTimeout, Integer classTimeout) {
        // method 级别优先
        if (methodTimeout != null && methodTimeout > 0) {
            DynamicTimeoutHttpRequestFactory.TimeoutContext.setReadTimeout(methodTimeout);
        } else if (classTimeout > 0) {
            DynamicTimeoutHttpRequestFactory.TimeoutContext.setReadTimeout(classTimeout);
        }
    }

    /**
     * 组装url
     */
    private static String resolveUrl(String path, String serviceId, String interfaceName, String serviceVersion) {

        // Example: serviceId HELLO, interface com.x.Api, blank version and path getUser give
        // HELLO/com.x.Api/getUser before HttpPathUtils.requestUrl is applied.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(serviceId).append("/");
        urlBuilder.append(interfaceName).append("/");
        if (StringUtils.hasText(serviceVersion)) {
            urlBuilder.append(serviceVersion).append("/");
        }
        urlBuilder.append(path);
        return HttpPathUtils.requestUrl(urlBuilder.toString());
    }

    private static void requestHeaderFillWithContext(HttpHeaders headers) {
        try {
            // Order matters: companyId is added before the context map, and context entries skip
            // keys already present, so none of them is sent twice.
            fillWithGrayInfo(headers);
            fillWithSoaSystemContextInfo(headers);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // Rethrown after logging, so a header failure aborts the call.
            throw ex;
        }
    }


    private static void fillWithGrayInfo(HttpHeaders headers) {

        // Holds the gray info that GrayFilter stored; when it is absent no gray headers are added.
        GrayFilter.GrayHeaderInfo grayHeaderInfo = GrayFilter.GRAY_HEADER_INFO_DATA.get();

        String routeTag = grayHeaderInfo == null ? null : grayHeaderInfo.getRouteTag();
        String grayGroup = grayHeaderInfo == null ? null : grayHeaderInfo.getGrayGroup();

        if (routeTag != null) {
            headers.add("dy-route-tag", routeTag);
        }
        if (grayGroup != null) {
            headers.add("gray-group", grayGroup);
        }
    }

    private static void fillWithSoaSystemContextInfo(HttpHeaders headers) {

        Long companyId = SoaSystemContext.getCompanyId();

        if (companyId != null) {

            // 不重复添加
            if (!headers.containsKey("companyId")) {
                headers.add("companyId", companyId.toString());
            }
        }

        Map<String, String> contextMap = SoaSystemContext.getContextMap();

        if (contextMap != null && !contextMap.isEmpty()) {
            // Entries whose key already exists, including the gray headers and companyId, are left
            // as they are.
            contextMap.forEach((k, v) -> {
                if (!headers.containsKey(k)) {
                    headers.add(k, v);
                }
            });
        }

    }
}
