/*
 * Fills the brace placeholders of a template string with values read from a bill object or, for a
 * few special fields, from the current request and database lookups. previewTemplate scans the
 * original template with a brace regex. For each placeholder it decides whether it belongs to the
 * current entity ("entity$field" form) or is a special field, then resolves the value, formats it
 * through PdsNoticeTplUtil.getVal, HTML-escapes it and replaces it in a working copy. Placeholders
 * for other entities and plain non-special ones stay in the text for later passes. An exception on
 * one placeholder blanks only that placeholder.
 */
package kd.scm.pds.common.noticetpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.noticetpl.context.PdsNoticeContentContext;
import kd.scm.pds.common.util.PdsNoticeTplUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class PdsNoticeContentHandle implements IPdsNoticeContentHandle {
    private static Log logger  = LogFactory.getLog(PdsNoticeContentHandle.class);
    private static final long  serialVersionUID = 1L;



    @Override
    public String handle(PdsNoticeContentContext context) {
        return previewTemplate(context);
    }

    public String previewTemplate(PdsNoticeContentContext context) {
        String contentTpl = context.getContentTpl();
        // A null or empty template yields null, not an empty string.
        if (contentTpl == null || "".equals(contentTpl)) {
            return null;
        }
        String tpl = null;
        logger.info("$$$start previewTemplate");
        // 当前单据体主入口
        DynamicObject billObj = context.getBillObj();
        StringBuilder entryReplaceKey = new StringBuilder();
        if (context.isEntry()) {
            // 获取分录标识
            String entryKey = billObj.getDataEntityType().getName();
            // For an entry row, the entry's entity name plus a dot forms a prefix, e.g. entry
            // "billentry" gives "billentry.", which later tells row fields apart from header
            // fields.
            entryReplaceKey.append(entryKey).append(".");
        }
        // 获取特殊岗位字段
        Set<String> specialFieldsSet = PdsNoticeTplUtil.getSpecialFieldsSet();

        // Per-call cache so each special field is looked up once and every occurrence in this
        // template shows the same value.
        Map<String, Object> specialValMap = new HashMap<String, Object>(4);

        // Stays the bill in non-entry mode; in entry mode it is reset for every placeholder to
        // either the row or its parent.
        DynamicObject getValObj = billObj;
        String currEntityKey = context.getCurrEntityKey();
        // Replacements go into tpl while the matcher walks the untouched contentTpl, so inserted
        // values are never rescanned.
        tpl = contentTpl;

        // 1.加载执行魔板
        String regex = "\\{[^}]*\\}"; // 正则表达式
        // Matches a brace and everything up to the first closing brace, e.g. "{pds_bill$billno}".
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(contentTpl); // 获取 matcher 对象

        while (m.find()) {
            String g = m.group();
            String fieldContext = g.substring(1, g.length() - 1);
            // realPro keeps the original inner text so the replacement targets the exact
            // placeholder even after fieldContext is rewritten.
            String realPro = fieldContext;
            String target = null;
            Object attribute = null;
            String fieldFormat = null;
            String entityKey = null;
            boolean isSpecilaField = false;
            try {
                // 2.1取出动态模板的字段标识
                String[] tdProText = fieldContext.split("\\$");
                // 如果是组合模板
                if (tdProText.length > 1) {
                    // Combined form "entity$field": "pds_bill$billno" gives entityKey "pds_bill"
                    // and field "billno".
                    entityKey = tdProText[0];
                    // 如果当前主模板与传递的实体标识不等 则不做处理
                    if (!entityKey.equals(currEntityKey)) {
                        // Placeholders of another entity are left as they are so a pass for that
                        // entity can fill them.
                        continue;

                    }
                    fieldContext = tdProText[1];
                } else {
                    // 非组合模板
                    if (fieldContext.indexOf(44) != -1) {
                        // A comma separates field and format: "createtime,yyyy-MM-dd" gives target
                        // "createtime" and format "yyyy-MM-dd"; only the first two parts are used.
                        String[] fields = fieldContext.split("\\,");
                        target = fields[0];
                        fieldFormat = fields[1];
                    } else {
                        target = fieldContext;
                    }
                    // 判断该标识是否是特殊岗位
                    if (!specialFieldsSet.contains(target)) {
                        // 不是岗位的非组合标识则不处理
                        continue;
                    }
                    // Only plain placeholders naming a special field reach this point; all others
                    // were skipped above and stay in the text.
                    isSpecilaField = true;
                }
                // 2.2取出动态模板的字段标识
                if(!isSpecilaField) {
                    // Same field/format split as above, applied to the field part of the combined
                    // form.
                    if (fieldContext.indexOf(44) != -1) {
                        String[] fields = fieldContext.split("\\,");
                        target = fields[0];
                        fieldFormat = fields[1];
                    } else {
                        target = fieldContext;
                    }

                    if(context.isEntry()){
                        // In entry mode a target holding the prefix reads from the row after the
                        // first prefix is stripped ("billentry.qty" becomes "qty"); any other
                        // target reads from the parent header.
                        if(target.contains(entryReplaceKey.toString())){
                            target =  target.replaceFirst(entryReplaceKey.toString(),"");
                            getValObj = billObj;
                        }else{
                            getValObj = (DynamicObject) billObj.getParent();
                        }
                    }
                    // A dotted target reads one level through a reference: "supplier.name" reads
                    // name from the supplier object; a null reference leaves the value null, which
                    // becomes an empty string.
                    if (target.indexOf('.') != -1) {
                        String[] subTarget = target.split("\\.");
                        DynamicObject obj = getValObj.getDynamicObject(subTarget[0]);
                        if (obj != null) {
                            attribute = obj.get(subTarget[1]);
                        }
                    } else {
                        attribute = getValObj.get(target);
                        DynamicProperty property = getValObj.getDynamicObjectType().getProperty(target);
                        // For a combo field the stored value is swapped for its item name; if no
                        // name is found the raw value is kept.
                        if (null != property && property instanceof ComboProp) {
                            ComboProp comboPro = (ComboProp) property;
                            String comboName = comboPro.getItemByName(String.valueOf(attribute));
                            if (StringUtils.isNotEmpty(comboName)) {
                                attribute = comboName;
                            }
                        }
                    }
                }else {
                    // 岗位特殊字段需全局统一
                    Object specialVal = specialValMap.get(target);
                    // Reuse the value already looked up for this special field.
                    if(null != specialVal){
                        attribute = specialVal;
                    }else{
                        attribute = getSpeicalFieldVal(target);
                        specialValMap.put(target,attribute);
                    }
                }
                // Formatting applies to every resolved value, special fields included, using the
                // current getValObj.
                attribute = getVal(getValObj, attribute, fieldFormat);
                // Null becomes an empty string; values are HTML-escaped because the template is
                // HTML.
                String replaceAttr = null==attribute ? "" : StringEscapeUtils.escapeHtml(String.valueOf(attribute));
                // String.replace swaps every identical occurrence at once, so later matches of the
                // same placeholder find nothing left to replace.
                tpl = tpl.replace("{" + realPro + "}", replaceAttr);
            } catch (Exception e) {
                BizLog.log("###PdsNoticeContentHandle {" + realPro + "} excption:" + e.getMessage());
                // On any failure the placeholder is removed rather than left in the output.
                tpl = tpl.replace("{" + realPro + "}", "");
            }
        }
        logger.info("$$$end previewTemplate");
        return tpl;
    }

    /**
     * 获取转换值
     * @param obj
     * @param attribute
     * @param fieldFormat
     * @return
     */
    public Object getVal(DynamicObject obj,Object attribute,String fieldFormat){
        return PdsNoticeTplUtil.getVal(obj, attribute, fieldFormat);
    }

    /**
     * 获取特殊岗位值
     * @param specialPro
     * @return
     */
    public Object getSpeicalFieldVal(String specialPro){
        // Unknown special names resolve to an empty string.
        Object val = "";
        // The current supplier is the bd_supplier whose bizpartner equals the request's business
        // partner id; with no partner id or no match the value stays empty.
        if ("currsupplier".equals(specialPro)) {
            RequestContext rc = RequestContext.get();
            long bizPartnerId = 0l;
            if (null != rc.getBizPartnerId()) {
                bizPartnerId = rc.getBizPartnerId();
                DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id,name", new QFilter[] {
                        new QFilter("bizpartner", "=", bizPartnerId) });

                if (null != supplier) {
                    val = supplier.getString("name");
                }
            }
        } else if ("currorg".equals(specialPro)) {
            // Starts as the org id and becomes the org name only when the bos_org row is found;
            // otherwise the id itself is returned.
            val = RequestContext.getOrCreate().getOrgId();
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,name", new QFilter[] {
                    new QFilter("id", "=", val) });
            if (null != org) {
                val = org.getString("name");
            }

        } else if ("currdate".equals(specialPro)) {
            // Current time; its display format is applied later by getVal.
            val = TimeServiceHelper.now();
        }
        return val;
    }


}
