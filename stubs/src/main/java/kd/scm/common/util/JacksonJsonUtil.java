// Stand-in for the maker's scm common module: JSON text to an object of a given type, through jackson-databind.
package kd.scm.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonJsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static Object fromJSON(String json, Class<?> type) throws Exception {
        return MAPPER.readValue(json, type);
    }
}
