// Stand-in for the host platform: builds entity types from the declarative files metadata/<name>.json (format: stubs/METADATA.md).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

public final class MetadataLoader {

    private static final String FOLDER = "metadata/";

    private MetadataLoader() {
    }

    private static URL resource(String entityName) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = MetadataLoader.class.getClassLoader();
        }
        return cl.getResource(FOLDER + entityName + ".json");
    }

    public static boolean exists(String entityName) {
        return entityName != null && resource(entityName) != null;
    }

    /** The whole file as parsed JSON (form layout readers use "controls" from it). */
    public static JSONObject readJson(String entityName) {
        URL url = entityName == null ? null : resource(entityName);
        if (url == null) {
            throw new IllegalArgumentException("No metadata file " + FOLDER + entityName + ".json on the classpath");
        }
        try (InputStream in = url.openStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + url, e);
        }
    }

    public static List<Map<String, Object>> loadOperations(String entityName) {
        List<Map<String, Object>> ops = new ArrayList<>();
        JSONArray arr = readJson(entityName).getJSONArray("operations");
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                ops.add(new JSONObject(arr.getJSONObject(i)));
            }
        }
        return ops;
    }

    public static MainEntityType load(String entityName) {
        JSONObject json = readJson(entityName);
        MainEntityType type = new MainEntityType(json.getString("name") != null ? json.getString("name") : entityName);
        type.setDisplayName(new LocaleString(json.getString("caption") != null ? json.getString("caption") : type.getName()));
        type.setAppId(json.getString("app"));
        addPrimaryKey(type, "id");
        JSONArray fields = json.getJSONArray("fields");
        if ("bill".equals(json.getString("kind"))) {
            if (!declares(fields, "billno")) {
                addField(type, JSONObject.parseObject("{\"key\":\"billno\",\"type\":\"text\"}"));
            }
            if (!declares(fields, "billstatus")) {
                addField(type, JSONObject.parseObject("{\"key\":\"billstatus\",\"type\":\"billstatus\"}"));
            }
        }
        addFields(type, fields);
        addEntries(type, json.getJSONArray("entries"), false);
        return type;
    }

    private static boolean declares(JSONArray fields, String key) {
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                if (key.equals(fields.getJSONObject(i).getString("key"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void addPrimaryKey(DynamicObjectType type, String name) {
        PKFieldProp pk = new PKFieldProp();
        pk.setName(name);
        pk.setAlias("f" + name);
        pk.setDisplayName(new LocaleString(name));
        type.addProperty(pk);
        type.setPrimaryKey(pk);
    }

    private static void addEntries(EntityType parent, JSONArray entries, boolean sub) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            String key = e.getString("key");
            EntryType et = sub ? new SubEntryType(key) : new EntryType(key);
            et.setDisplayName(new LocaleString(e.getString("caption") != null ? e.getString("caption") : key));
            addPrimaryKey(et, "id");
            if (!declares(e.getJSONArray("fields"), "seq")) {
                addField(et, JSONObject.parseObject("{\"key\":\"seq\",\"type\":\"integer\"}"));
            }
            addFields(et, e.getJSONArray("fields"));
            addEntries(et, e.getJSONArray("entries"), true);
            EntryProp prop = sub ? new SubEntryProp(key, et) : new EntryProp(key, et);
            prop.setDisplayName(et.getDisplayName());
            prop.setAlias("t_" + key);
            parent.addProperty(prop);
        }
    }

    private static void addFields(DynamicObjectType type, JSONArray fields) {
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                addField(type, fields.getJSONObject(i));
            }
        }
    }

    private static void addField(DynamicObjectType type, JSONObject f) {
        String key = f.getString("key");
        String kind = f.getString("type") == null ? "text" : f.getString("type");
        String ref = f.getString("ref");
        DynamicProperty p;
        switch (kind) {
            case "text":
                p = new TextProp();
                break;
            case "multilangtext":
                p = new TextProp(true);
                break;
            case "integer":
                p = new IntegerProp();
                break;
            case "long":
                p = new DynamicSimpleProperty(key, Long.class, 0L);
                break;
            case "decimal":
            case "qty":
                p = new DecimalProp();
                break;
            case "amount":
                p = new AmountProp();
                break;
            case "price":
                p = new PriceProp();
                break;
            case "boolean":
                p = new BooleanProp();
                break;
            case "date":
                p = new DateProp();
                break;
            case "datetime":
                p = new DateTimeProp();
                break;
            case "createtime":
                p = new CreateDateProp();
                break;
            case "combo":
            case "mulcombo":
            case "billstatus":
                p = combo(f, kind);
                break;
            case "basedata":
                p = basedata(new BasedataProp(), ref);
                break;
            case "user":
                p = basedata(new BasedataProp(), ref != null ? ref : "bos_user");
                break;
            case "org":
                p = basedata(new BasedataProp(), ref != null ? ref : "bos_org");
                break;
            case "creator":
                p = basedata(new CreaterProp(), ref != null ? ref : "bos_user");
                break;
            case "assistant":
                AssistantProp ap = new AssistantProp();
                ap.setAsstTypeId(f.getString("group"));
                p = basedata(ap, ref != null ? ref : "bos_assistantdata_detail");
                break;
            case "itemclass":
                ItemClassProp ip = new ItemClassProp();
                ip.setTypePropName(f.getString("typefield"));
                p = basedata(ip, ref);
                break;
            case "mulbasedata":
                p = mulBasedata(new MulBasedataProp(), key, ref);
                break;
            case "attachment":
                p = mulBasedata(new AttachmentProp(), key, ref != null ? ref : "bd_attachment");
                break;
            default:
                throw new IllegalArgumentException("Unknown field type '" + kind + "' of field " + key + " in " + type.getName());
        }
        p.setName(key);
        p.setDisplayName(new LocaleString(f.getString("caption") != null ? f.getString("caption") : key));
        p.setAlias(f.getString("alias") != null ? f.getString("alias") : "f" + key);
        if (f.containsKey("scale") && p instanceof DecimalProp) {
            ((DecimalProp) p).setScale(f.getIntValue("scale"));
        }
        if (f.containsKey("default") && p instanceof DynamicSimpleProperty) {
            DynamicSimpleProperty sp = (DynamicSimpleProperty) p;
            Object d = f.get("default");
            if (p instanceof DecimalProp && d != null) {
                d = new BigDecimal(d.toString());
            }
            sp.setDefaultValue(sp.normalizeValue(d));
        }
        type.addProperty(p);
        if (p instanceof BasedataProp) {
            BasedataProp bp = (BasedataProp) p;
            DynamicSimpleProperty idProp = bp.createRefIDProp();
            idProp.setDisplayName(p.getDisplayName());
            bp.setRefIdPropName(idProp.getName());
            bp.setRefIdProp(idProp);
            type.addProperty(idProp);
        }
    }

    private static ComboProp combo(JSONObject f, String kind) {
        ComboProp p = new ComboProp();
        p.setMultiple("mulcombo".equals(kind));
        JSONArray items = f.getJSONArray("items");
        if (items == null && "billstatus".equals(kind)) {
            items = JSON.parseArray("[{\"value\":\"A\",\"caption\":\"暂存\"},{\"value\":\"B\",\"caption\":\"已提交\"},"
                    + "{\"value\":\"C\",\"caption\":\"已审核\"}]");
            p.setDefaultValue("A");
        }
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject it = items.getJSONObject(i);
                ValueMapItem vi = new ValueMapItem(it.getString("imageKey") == null ? "" : it.getString("imageKey"),
                        it.getString("value"), new LocaleString(it.getString("caption")));
                if (it.containsKey("visible")) {
                    vi.setItemVisible(it.getBooleanValue("visible"));
                }
                p.getComboItems().add(vi);
            }
        }
        return p;
    }

    private static BasedataProp basedata(BasedataProp p, String ref) {
        p.setBaseEntityId(ref);
        return p;
    }

    private static MulBasedataProp mulBasedata(MulBasedataProp p, String key, String ref) {
        DynamicObjectType item = new DynamicObjectType(key);
        addPrimaryKey(item, "pkid");
        BasedataProp base = basedata(new BasedataProp(), ref);
        base.setName("fbasedataid");
        base.setAlias("fbasedataid");
        item.addProperty(base);
        DynamicSimpleProperty idProp = base.createRefIDProp();
        base.setRefIdPropName(idProp.getName());
        base.setRefIdProp(idProp);
        item.addProperty(idProp);
        p.setBaseEntityId(ref);
        p.setItemType(item);
        return p;
    }
}
