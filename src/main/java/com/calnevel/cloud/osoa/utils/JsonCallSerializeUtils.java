/*
 * JSON encoding of call arguments and decoding of answers with one shared Jackson mapper.
 */
package com.calnevel.cloud.osoa.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;

public class JsonCallSerializeUtils {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    // 参数按 JSON 数组发送
    public static String encodeParams2String(Object[] args) throws IOException {
        return OBJECT_MAPPER.writeValueAsString(args);
    }

    public static Object decodeParams(byte[] body, Type type) throws IOException {
        if (body == null || body.length == 0) {
            return null;
        }
        // constructType keeps generic element types, so [1,2] read as List<Long> yields Longs; an
        // empty body returns null instead.
        return OBJECT_MAPPER.readValue(body, OBJECT_MAPPER.constructType(type));
    }
}
