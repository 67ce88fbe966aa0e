/*
 * Runs a full round trip: an embedded Jetty server puts GrayFilter and SystemContextFilter in
 * front of an echo servlet, and a client sets company id, trace id and gray headers on its own
 * thread before calling the server through RestClientUtils by POST and by GET. The servlet reports
 * what reached it, so the printed map shows how context travels as headers and is rebuilt on the
 * server thread.
 */
package com.calnevel.cloud.osoa.example;

import com.calnevel.cloud.osoa.cloud.SoaSystemContext;
import com.calnevel.cloud.osoa.rest.SoaRestTemplate;
import com.calnevel.cloud.osoa.utils.HttpPathUtils;
import com.calnevel.cloud.osoa.utils.RestClientUtils;
import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentConfig;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentsConfig;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.filter.GrayFilter;
import com.calvatro.soa.filter.SystemContextFilter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.RequestMethod;

public class RestClientExample {

    /**
     * The class-level timeout of 3000 ms applies to sayHello because main passes no method
     * timeout.
     */
    @SoaServiceClient(timeout = 3000)
    interface HelloClient {
        Map<String, Object> sayHello(String name, Integer age);
    }

    // 参数名依次为 name、age
    public static Object call(Method method, RequestMethod requestMethod, Integer methodTimeout, Object... args) throws Exception {
        AnnotationMethodConfig methodConfig = new AnnotationMethodConfig();
        methodConfig.setPath(method.getName());
        methodConfig.setTimeout(methodTimeout);
        List<AnnotationArgumentConfig> argumentConfigs = new ArrayList<>();
        // Names are matched to args by position, so this fits methods whose two parameters are
        // name then age.
        for (String name : new String[]{"name", "age"}) {
            AnnotationArgumentConfig argumentConfig = new AnnotationArgumentConfig();
            argumentConfig.setName(name);
            argumentConfigs.add(argumentConfig);
        }
        AnnotationArgumentsConfig argumentsConfig = new AnnotationArgumentsConfig();
        argumentsConfig.setArgumentConfigs(argumentConfigs);
        AnnotationBaseConfig baseConfig = new AnnotationBaseConfig();
        // Null when the interface has no SoaServiceClient.
        baseConfig.setSoaServiceClient(method.getDeclaringClass().getAnnotation(SoaServiceClient.class));
        return RestClientUtils.invoke("USER-SERVICE", method.getDeclaringClass().getName(), "1.0", method, args,
                method.getGenericReturnType(), methodConfig, argumentsConfig, requestMethod, baseConfig);
    }

    /**
     * Reads context on the Jetty thread, where the filters rebuilt it from request headers; the
     * client thread's ThreadLocals are not visible here.
     */
    public static class EchoServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Map<String, Object> received = new LinkedHashMap<>();
            received.put("path", request.getRequestURI());
            received.put("query", request.getQueryString());
            received.put("body", StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8));
            received.put("companyId", SoaSystemContext.getCompanyId());
            received.put("traceId", SoaSystemContext.getContextMap().get("traceId"));
            // Not null here because GrayFilter sets the holder before the servlet runs.
            received.put("grayGroup", GrayFilter.GRAY_HEADER_INFO_DATA.get().getGrayGroup());
            response.setContentType("application/json;charset=UTF-8");
            new ObjectMapper().writeValue(response.getOutputStream(), received);
        }
    }

    public static void main(String[] args) throws Exception {
        // Port 0 asks for a free port; the real one is read after start().
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(GrayFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        // Registered after GrayFilter, so it runs second; ContextFiltersTest shows its argument
        // becomes the fallback company id.
        context.addFilter(new FilterHolder(new SystemContextFilter("1")), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(EchoServlet.class, "/*");
        server.setHandler(context);
        server.start();
        try {
            // Installs the template that RestClientUtils sends through.
            RestClientUtils.initRestTemplate(new SoaRestTemplate());
            System.setProperty(HttpPathUtils.GATEWAY_URL_KEY, "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
            // These values sit on the main thread and are sent as headers, reappearing in the
            // echoed companyId, traceId and grayGroup.
            SoaSystemContext.setCompanyId(42L);
            SoaSystemContext.put("traceId", "trace-001");
            GrayFilter.GRAY_HEADER_INFO_DATA.set(new GrayFilter.GrayHeaderInfo("v2", "beta"));

            Method sayHello = HelloClient.class.getMethod("sayHello", String.class, Integer.class);
            // POST sends the arguments as a JSON array body, ["张三",18], while the GET call sends
            // them as query parameters name and age.
            System.out.println("POST -> " + call(sayHello, RequestMethod.POST, null, "张三", 18));
            System.out.println("GET -> " + call(sayHello, RequestMethod.GET, null, "张三", 18));
        } finally {
            server.stop();
        }
    }
}
