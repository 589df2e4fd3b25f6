/*
 * Reads keys out of templates whose placeholders are written in braces, such as
 * {bill$entry.field}, and turns field values into display text. Both key readers parse the same
 * way: they find each brace group by regex, strip the braces and split on the dollar sign. The
 * part before the dollar sign is the entity key, and the text after it, up to the first dot, is
 * the entry key. getVal formats one value by its runtime type, and getSpecialFieldsSet returns a
 * new set of three fixed field names on each call.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.util.DateUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description: 通知供应商模板工具类
 *
 */
@SdkPublic
public class PdsNoticeTplUtil {

    /**
     * 获取模板参数中的实体标识，返回set 集合
     *
     * @return Set<String> 若模板为空，返回 null
     */
    public static Set<String> getEntityKeySetByTpl(String contentTpl) {
        // The set is created before the empty check, but a null or empty template returns null
        // rather than an empty set, so callers must check for null.
        Set<String> entityKeySet = new LinkedHashSet<>(4);
        if (contentTpl == null || "".equals(contentTpl)) return null;
        // [^}]* ends each match at the first closing brace, so groups come back in template order
        // and nested braces are not supported.
        String regex = "\\{[^}]*\\}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(contentTpl);
        while (m.find()) {
            String g = m.group();
            String fieldContext = g.substring(1, g.length() - 1);
            String[] proTexts = fieldContext.split("\\$");
            // Placeholders without a dollar sign, such as {name}, are skipped, and so is {bill$},
            // because split drops trailing empty strings. For {bill$entry.field} the key added is
            // bill, and the LinkedHashSet keeps each key once in first-seen order.
            if (proTexts.length > 1) {
                entityKeySet.add(proTexts[0]);
            }
        }
        return entityKeySet;
    }

    /**
     * 获取模板参数中的分录标识，返回set 集合
     *
     * @return Set<String> 若模板为空，返回 null
     */
    public static Set<String> getEntryKeySetByTpl(String contentTpl) {
        Set<String> entryKeySet = new LinkedHashSet<>(4);
        if (contentTpl == null || "".equals(contentTpl)) return null;
        String regex = "\\{[^}]*\\}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(contentTpl);
        while (m.find()) {
            String g = m.group();
            String fieldContext = g.substring(1, g.length() - 1);
            String[] proTexts = fieldContext.split("\\$");
            if (proTexts.length > 1) {
                // For {bill$entry.field} this adds entry; for {bill$field}, which has no dot, the
                // whole text field is added.
                String[] proEntryTexts = proTexts[1].split("\\.");
                if (proEntryTexts.length > 0) {
                    entryKeySet.add(proEntryTexts[0]);
                }
            }
        }
        return entryKeySet;
    }

    /**
     * 获取字段值attribute对应的显示值
     *
     * @param obj         单据对象
     * @param attribute   字段值
     * @param fieldFormat 字段格式
     * @return attribute对应的显示值
     */
    public static Object getVal(DynamicObject obj, Object attribute, String fieldFormat) {
        if (attribute instanceof DynamicObject) {
            DynamicObject attrObj = (DynamicObject) attribute;
            DynamicProperty dyPro = attrObj.getDynamicObjectType().getProperty("name");
            if (null != dyPro) {
                // If the type has a name property but its value is null, the DynamicObject itself
                // is returned unchanged.
                if (attrObj.get("name") != null) {
                    attribute = attrObj.get("name");
                }
            } else {
                attribute = "notFindName";
            }
        } else if (attribute instanceof BigDecimal) {
            int scale;
            if (null == fieldFormat) {
                // Without a format the value becomes a plain string with trailing zeros removed,
                // so 12.500 becomes 12.5. This branch returns a String, while the other branch
                // returns a BigDecimal.
                attribute = ((BigDecimal) attribute).stripTrailingZeros().toPlainString();
            } else {
                scale = fieldFormat == null ? ((BigDecimal) attribute).scale() : Integer.parseInt(fieldFormat);
                // The format is parsed as a number of decimal places, and rounding mode 4 is
                // ROUND_HALF_UP, so format 2 turns 1.235 into 1.24. A non-numeric format throws
                // NumberFormatException.
                attribute = ((BigDecimal) attribute).setScale(scale, 4);
            }
        } else if (attribute instanceof Date) {
            // Only these three patterns are honoured; any other format, or none, falls back to
            // full date and time.
            if (null != fieldFormat && ("yyyy-MM-dd".equals(fieldFormat) || "yyyy-MM-dd HH:mm".equals(fieldFormat) || "yyyy-MM-dd HH:mm:ss".equals(fieldFormat))) {
                attribute = DateUtil.date2str((Date) attribute, fieldFormat);
            } else {
                attribute = DateUtil.date2str((Date) attribute, "yyyy-MM-dd HH:mm:ss");
            }
        } else if (attribute instanceof Boolean) {
            if ((Boolean) attribute) {
                // Any type not matched above, including String, is returned as passed in.
                attribute = ResManager.loadKDString("是", "PdsNoticeTplUtil_0", "scm-pds-common");
            } else {
                attribute = ResManager.loadKDString("否", "PdsNoticeTplUtil_1", "scm-pds-common");
            }
        }
        return attribute;
    }

    /**
     * 特殊字段集合
     */
    public static Set<String> getSpecialFieldsSet() {
        Set<String> specialFildsSet = new HashSet<>(4);
        specialFildsSet.add("currsupplier");
        specialFildsSet.add("currorg");
        specialFildsSet.add("currdate");
        return specialFildsSet;
    }
}
