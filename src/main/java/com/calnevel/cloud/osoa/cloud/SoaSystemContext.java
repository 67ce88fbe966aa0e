/*
 * Holds per-thread call context: a company id that falls back to one process-wide default, plus a
 * string map of extra values. Filters or callers fill it on a thread, and clean() clears both
 * thread-local parts while the default stays.
 */
package com.calnevel.cloud.osoa.cloud;

import java.util.HashMap;
import java.util.Map;

public class SoaSystemContext {

    /**
     * Shared by all threads; volatile so a value set on one thread is seen by readers on others.
     */
    private static volatile Long defaultCompanyId;

    private static final ThreadLocal<Long> COMPANY_ID = new ThreadLocal<>();

    private static final ThreadLocal<Map<String, String>> CONTEXT_MAP = ThreadLocal.withInitial(HashMap::new);

    public static void setDefaultCompanyId(Long companyId) {
        defaultCompanyId = companyId;
    }

    public static void setCompanyId(Long companyId) {
        COMPANY_ID.set(companyId);
    }

    // 当前线程未设置时取默认值
    public static Long getCompanyId() {
        Long companyId = COMPANY_ID.get();
        return companyId != null ? companyId : defaultCompanyId;
    }

    public static void put(String key, String value) {
        CONTEXT_MAP.get().put(key, value);
    }

    public static Map<String, String> getContextMap() {
        return CONTEXT_MAP.get();
    }

    public static void clean() {
        COMPANY_ID.remove();
        // After remove, the next getContextMap() builds a new empty map through withInitial.
        CONTEXT_MAP.remove();
    }
}
