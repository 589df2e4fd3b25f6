/*
 * Parses the header part of one import line into the entity key, primary key, reference flag and
 * import mode. Callers read these through the getters when deciding how to import the JSON body.
 */
package kd.scm.pds.common.dataimport;

import java.io.Serializable;

import kd.scm.pds.common.enums.ImportMode;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入数据行的头部标识：一行数据为 "头部@PDS@json"，头部为逗号分隔的
 * "实体标识,主键,是否引用数据(1/0),导入模式(ImportMode 名称，可空)"，例如 "pds_tplconfig,1001,1,IGNORED"。
 */
public class PdsDtsSymbol implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String SEPARATOR = ",";

    private String entityName;
    private Object id;
    private boolean ref;
    private ImportMode importMode;

    /**
     * Reads a header of the form above. A numeric id becomes a Long so it matches a long
     * primary key; any other id stays text. Missing parts leave the defaults (no id, not a
     * reference, no mode).
     */
    public PdsDtsSymbol(String header) {
        // defaultString turns a null header into an empty one. The -1 limit keeps empty trailing
        // parts, so "pds_x,1," still has an empty third part, which reads as not a reference.
        String[] parts = StringUtils.defaultString(header).split(SEPARATOR, -1);
        this.entityName = parts[0].trim();
        if (parts.length > 1 && StringUtils.isNotBlank(parts[1])) {
            String idText = parts[1].trim();
            // isNumeric accepts digits only, so "-5" or "1.0" stay as text. A digit string too
            // long for a long makes Long.valueOf throw NumberFormatException.
            this.id = StringUtils.isNumeric(idText) ? (Object) Long.valueOf(idText) : idText;
        }
        if (parts.length > 2) {
            String refText = parts[2].trim();
            this.ref = "1".equals(refText) || "true".equalsIgnoreCase(refText);
        }
        if (parts.length > 3 && StringUtils.isNotBlank(parts[3])) {
            // valueOf needs the exact constant name after trimming; an unknown name throws
            // IllegalArgumentException.
            this.importMode = ImportMode.valueOf(parts[3].trim());
        }
    }

    public String getEntityName() {
        return entityName;
    }

    public Object getId() {
        return id;
    }

    public boolean isRef() {
        return ref;
    }

    public ImportMode getImportMode() {
        return importMode;
    }
}
