/*
 * Immutable description of one dynamic column, normalized once in the constructor; data type codes
 * are kept as strings.
 */
package kd.scm.pds.common.datasource;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 动态列定义：key/name/width/type；width 未给出时默认 120px，type 未给出时默认文本。
 */
@SdkPublic
public final class PdsDynColumnDef implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 列数据类型 */
    public static final String DATATYPE_TEXT = "0";
    public static final String DATATYPE_INT = "1";
    public static final String DATATYPE_LONG = "2";
    public static final String DATATYPE_DECIMAL = "3";
    public static final String DATATYPE_BASEDATA = "8";

    private final String key;

    private final String name;

    private final String width;

    /** dataType（DATATYPE_TEXT=文本 / DATATYPE_BASEDATA=基础资料 等） */
    private final String type;

    public PdsDynColumnDef(String key, String name, int widthPx, String dataType) {
        this.key = key;
        // A null or empty name falls back to the key. The key itself is not checked here, and
        // PdsDataSourceResult drops columns whose key is null or empty.
        this.name = (name == null || name.isEmpty()) ? key : name;
        // Width is kept as a pixel string: 80 becomes "80px", while 0 or any negative value
        // becomes "120px".
        this.width = widthPx > 0 ? (widthPx + "px") : "120px";
        this.type = (dataType == null || dataType.isEmpty()) ? DATATYPE_TEXT : dataType;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getWidth() {
        return width;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "DynCol{" + key + "," + name + "," + width + ",dt=" + type + "}";
    }
}
