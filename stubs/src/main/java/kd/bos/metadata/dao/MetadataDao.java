// Stand-in for the host platform: reads entity and form-layout metadata from classpath files metadata/<number>.json (fastjson).
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    private static final Map<String, Optional<JSONObject>> FILES = new ConcurrentHashMap<>();

    /** The metadata id of a number: the number itself when its metadata file exists, else null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return readFile(number) == null ? null : number;
    }

    /** A fresh FormMetadata (Form) or EntityMetadata (Entity) built from the file of the id; null when there is no file. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject json = readFile(id);
        if (json == null) {
            return null;
        }
        return category == MetaCategory.Form ? new FormMetadata(id, json) : new EntityMetadata(id, json);
    }

    /** The parsed metadata file metadata/<number>.json from the classpath, cached; null when absent. */
    public static JSONObject readFile(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        return FILES.computeIfAbsent(number, MetadataDao::load).orElse(null);
    }

    private static Optional<JSONObject> load(String number) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = MetadataDao.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return Optional.empty();
            }
            return Optional.of(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata/" + number + ".json", e);
        }
    }
}
