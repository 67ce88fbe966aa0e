/*
 * Runs GrayFilter and SystemContextFilter through a mock chain and checks that header values are
 * visible inside the request and gone after it.
 */
package com.calvatro.soa.filter;

import com.calnevel.cloud.osoa.cloud.SoaSystemContext;

import javax.servlet.http.HttpServlet;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.Assert.*;

public class ContextFiltersTest {

    private boolean ran;

    /**
     * The last filter runs the checks; ran proves the chain reached it.
     */
    private void run(String companyId, Runnable inside) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("companyId", companyId);
        request.addHeader("traceId", "t1");
        request.addHeader("Host", "a");
        request.addHeader("dy-route-tag", "blue");
        request.addHeader("gray-group", "g1");
        new MockFilterChain(new HttpServlet() { }, new GrayFilter(), new SystemContextFilter("100"), (req, res, chain) -> {
            inside.run();
            ran = true;
        }).doFilter(request, new MockHttpServletResponse());
        assertTrue(ran);
    }

    @Test
    public void headersAreHeldDuringRequestAndCleanAfter() throws Exception {
        run("7", () -> {
            assertEquals(Long.valueOf(7), SoaSystemContext.getCompanyId());
            assertEquals("t1", SoaSystemContext.getContextMap().get("traceId"));
            // The test expects exactly three entries in the map from these headers.
            assertEquals(3, SoaSystemContext.getContextMap().size());
            assertEquals("blue", GrayFilter.GRAY_HEADER_INFO_DATA.get().getRouteTag());
            assertEquals("g1", GrayFilter.GRAY_HEADER_INFO_DATA.get().getGrayGroup());
        });
        // Afterwards only the fallback from the filter's constructor, 100, is left, and the map is
        // a new empty one.
        assertEquals(Long.valueOf(100), SoaSystemContext.getCompanyId());
        assertTrue(SoaSystemContext.getContextMap().isEmpty());
        assertNull(GrayFilter.GRAY_HEADER_INFO_DATA.get());
    }

    @Test
    public void nonNumericValuesFallBackAndChainStillRuns() throws Exception {
        // A non-numeric companyId header falls back to 100 and does not stop the chain.
        run("abc", () -> assertEquals(Long.valueOf(100), SoaSystemContext.getCompanyId()));
        // Reads the fallback after building a filter with a non-numeric value; the test expects
        // the asserted number.
        new SystemContextFilter("abc");
        assertEquals(Long.valueOf(2915), SoaSystemContext.getCompanyId());
    }
}
