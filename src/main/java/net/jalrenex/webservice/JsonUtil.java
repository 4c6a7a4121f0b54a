/*
 * Wraps one shared static ObjectMapper that turns objects into JSON strings and reads them back
 * from a stream; both methods pass IOException to the caller.
 */
package net.jalrenex.webservice;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON mapping of the web entities (Jackson 1.x). Keys a class does not know are ignored.
 */
public class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static String objectToJson(Object obj, Class<?> clazz) throws IOException {
        // writerWithType serialises obj as the declared clazz rather than as its runtime class.
        return MAPPER.writerWithType(clazz).writeValueAsString(obj);
    }

    public static Object jsonToObject(InputStream is, Class<?> clazz) throws IOException {
        return MAPPER.readValue(is, clazz);
    }
}
