/*
 * Checks RestClientUtils against a MockRestServiceServer bound to a shared SoaRestTemplate: the
 * URL shape, JSON body and context headers for POST and PUT, query-string encoding and error
 * bodies for GET, and which read timeout is in force during a call.
 */
package com.calnevel.cloud.osoa.utils;

import com.calnevel.cloud.osoa.cloud.SoaSystemContext;
import com.calnevel.cloud.osoa.example.RestClientExample;
import com.calnevel.cloud.osoa.rest.DynamicTimeoutHttpRequestFactory.TimeoutContext;
import com.calnevel.cloud.osoa.rest.SoaRestTemplate;
import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.filter.GrayFilter;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.bind.annotation.RequestMethod;

import static org.junit.Assert.*;
import static org.springframework.test.web.client.ExpectedCount.*;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.*;
import static org.springframework.test.web.client.response.MockRestResponseCreators.*;

public class RestClientUtilsTest {

    @SoaServiceClient(timeout = 3000)
    interface UserClient {
        List<Long> findIds(String name, Integer age);
    }

    private static final SoaRestTemplate TEMPLATE = new SoaRestTemplate();
    /**
     * Expected URL: gateway property, service name, interface name, version 1.0 and the method
     * name.
     */
    private static final String URL = "http://gateway/USER-SERVICE/" + UserClient.class.getName() + "/1.0/findIds";

    private MockRestServiceServer server;

    @Before
    public void bindServer() {
        RestClientUtils.initRestTemplate(TEMPLATE);
        System.setProperty(HttpPathUtils.GATEWAY_URL_KEY, "http://gateway");
        // Rebinding before each test swaps in a mock request factory with fresh expectations, so
        // the dynamic timeout factory is not used here.
        server = MockRestServiceServer.bindTo(TEMPLATE).build();
    }

    private static Object call(RequestMethod requestMethod, Integer methodTimeout, Object... args) throws Exception {
        return RestClientExample.call(UserClient.class.getMethod("findIds", String.class, Integer.class), requestMethod, methodTimeout, args);
    }

    @Test
    public void postAndPutSendArgumentsAndHeadersAndPostDecodesGenericAnswer() throws Exception {
        SoaSystemContext.setCompanyId(7L);
        SoaSystemContext.put("traceId", "t1");
        GrayFilter.GRAY_HEADER_INFO_DATA.set(new GrayFilter.GrayHeaderInfo("blue", "g1"));
        // twice() lets the POST and the PUT both match; the HTTP method itself is not checked.
        server.expect(twice(), requestTo(URL)).andExpect(content().string("[\"张三\",18]"))
                .andExpect(header("companyId", "7")).andExpect(header("traceId", "t1"))
                .andExpect(header("dy-route-tag", "blue")).andExpect(header("gray-group", "g1"))
                .andRespond(withSuccess().body("[1,2]"));
        assertEquals(Arrays.asList(1L, 2L), call(RequestMethod.POST, null, "张三", 18));
        // The PUT is expected to return null even though the mock answers [1,2].
        assertNull(call(RequestMethod.PUT, null, "张三", 18));
        // Clears the thread's context so later tests on this thread start empty.
        SoaSystemContext.clean();
        GrayFilter.GRAY_HEADER_INFO_DATA.remove();
    }

    @Test
    public void getBuildsQueryStringAndErrorAnswerComesBackAsText() throws Exception {
        // j&k=# must arrive as j%26k%3D%23 so its characters are not read as separators; the 500
        // body comes back as the String boom because SoaRestTemplate raises no error.
        server.expect(requestTo(URL + "?name=j%26k%3D%23&age=18")).andExpect(method(HttpMethod.GET))
                .andRespond(withServerError().body("boom"));
        assertEquals("boom", call(RequestMethod.GET, null, "j&k=#", 18));
    }

    @Test
    public void methodTimeoutWinsOverClassOneAndIsRemovedAfter() throws Exception {
        // The checks run inside the request, while the timeout is still set: 500 from the method
        // wins over the class's 3000.
        server.expect(method(HttpMethod.PUT))
                .andExpect(request -> assertEquals(Integer.valueOf(500), TimeoutContext.getReadTimeout())).andRespond(withSuccess());
        server.expect(method(HttpMethod.DELETE))
                .andExpect(request -> assertEquals(Integer.valueOf(3000), TimeoutContext.getReadTimeout())).andRespond(withSuccess());
        assertNull(call(RequestMethod.PUT, 500, "jack", 18));
        // Shows the value is removed once the call returns.
        assertNull(TimeoutContext.getReadTimeout());
        assertNull(call(RequestMethod.DELETE, null, "jack", 18));
    }
}
