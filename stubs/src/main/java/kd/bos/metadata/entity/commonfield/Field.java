// Stand-in for the host platform: entity field metadata (id, key, caption, field type) read from the metadata file.
package kd.bos.metadata.entity.commonfield;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.businessfield.BasedataPropField;

public class Field<T> {

    private String id;

    private String key;

    private LocaleString name;

    private String fieldType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The metadata file's field type ("text", "basedata", "combo" ...). */
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /** Builds the field of one metadata-file field definition; the id is the field key. */
    public static Field<?> create(JSONObject def) {
        String type = normalizeType(def.getString("type"));
        Field<?> field;
        switch (type) {
            case "text":
            case "largetext":
            case "textarea":
                field = new TextField();
                break;
            case "decimal":
            case "amount":
            case "qty":
            case "price":
                DecimalField df = new DecimalField();
                if (def.containsKey("scale")) {
                    df.setScale(def.getIntValue("scale"));
                }
                field = df;
                break;
            case "date":
            case "datetime":
                field = new DateField();
                break;
            case "boolean":
            case "checkbox":
                field = new CheckBoxField();
                break;
            case "attachment":
                field = new AttachmentField();
                break;
            case "basedataprop":
                BasedataPropField bpf = new BasedataPropField();
                bpf.setRefBaseFieldId(def.getString("refbasefield"));
                bpf.setRefDisplayProp(def.getString("refdisplayprop"));
                field = bpf;
                break;
            default:
                field = new Field<Object>();
        }
        String key = def.getString("key");
        field.setId(key);
        field.setKey(key);
        field.setFieldType(type);
        String caption = def.getString("caption") != null ? def.getString("caption") : def.getString("name");
        field.setName(new LocaleString(caption != null ? caption : key));
        return field;
    }

    /** Lower-case type name without a trailing "prop"/"field" (so "BasedataProp" and "basedata" agree). */
    public static String normalizeType(String type) {
        if (type == null) {
            return "text";
        }
        String t = type.toLowerCase();
        if (t.endsWith("prop") && t.length() > 4 && !"basedataprop".equals(t)) {
            t = t.substring(0, t.length() - 4);
        } else if (t.endsWith("field") && t.length() > 5) {
            t = t.substring(0, t.length() - 5);
        }
        return t;
    }
}
