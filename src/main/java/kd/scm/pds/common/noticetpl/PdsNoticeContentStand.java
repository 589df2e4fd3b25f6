/*
 * Builds notice HTML from a template in several passes, one per entity key found in the template,
 * and each pass works on the previous pass's output. initHandleData runs first and installs the
 * custom-data and content handlers on the context, which every later step reads. Each pass picks
 * the bill data: the context bill for the node's own entity, otherwise a lookup through
 * TemplateUtil. It then expands the second row of each table into one row per custom or entry
 * record, replaces custom header values, and hands the HTML to the content handler to fill that
 * entity's placeholders.
 */
package kd.scm.pds.common.noticetpl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.noticetpl.context.PdsNoticeContentContext;
import kd.scm.pds.common.noticetpl.context.PdsNoticeCustomDataContext;
import kd.scm.pds.common.util.PdsNoticeTplUtil;
import kd.scm.pds.common.util.TemplateUtil;
import kd.sdk.annotation.SdkPublic;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 可继承该类，重写方法 实现自定义组装html
 *
 *
 */
@SdkPublic
public class PdsNoticeContentStand implements IPdsNoticeInterface {

    private static final long serialVersionUID = 1L;


    @Override
    public String decorateContent(PdsNoticeTplContext noticeTplContext) {
        String contentTpl = noticeTplContext.getContentTpl();
        // A blank or whitespace-only template yields an empty string.
        if (null == contentTpl || contentTpl.trim().length() == 0) {
            return "";
        }
        // 1。初始化数据
        initHandleData(noticeTplContext);

        String content = contentTpl;
        DynamicObject billObj = null;
        // Must not be null, because equals is called on it for every entity key.
        String nodeEntityKey = noticeTplContext.getEntityKey();
        // 1.加载模版的所有包含的实体标识
        Set<String> entityKeySet = getEntityKeySetByTpl(content);

        PdsNoticeContentContext contentContext = new PdsNoticeContentContext();
        for (String entityKey : entityKeySet) {
            if (!nodeEntityKey.equals(entityKey)) {
                // 此处不强匹配 所有标识数据需维护过滤条件
                billObj = getCompData(noticeTplContext, entityKey);
            } else {
                // 当前主入口处理
                billObj = noticeTplContext.getBillObj();
            }
            // 2.处理分录、自定义实体数据
            Document dcument = Jsoup.parse(content);
            // 循环处理分录数据
            Elements tableElements = dcument.select("table");
            // 只会有一行
            for (Element tableEle : tableElements) {
                // Tables with fewer than two rows are skipped; row index 1 is the template row and
                // row 0 is kept as it is.
                Elements elements = tableEle.select("tr");
                if (elements.size() <= 1) {
                    // 序号、起始行 不处理数据
                    continue;
                }
                // 第一行数据
                Element element = elements.get(1);

                // Changes the parsed document in place, so the serialized body below includes the
                // generated rows.
                decorateTableContent(noticeTplContext, element, billObj, entityKey);
            }
            // 过滤完之后 替换自定义表头。。。
            Map<String, String> customDataMap = getCustomHeadData(noticeTplContext, entityKey);

            // The re-serialized body replaces the whole content, so html and head wrappers are not
            // carried forward.
            String replaceContent = dcument.body().html();
            // 替换自定义表头
            if (customDataMap.size() > 0) {
                replaceContent = replaceContent(customDataMap, replaceContent, false);
            }

            // 消息字段取值
            // 当前步骤逐步替换根据 当前实体标识请求主入口内容
            if (null != billObj) {
                // The context object is reused across passes; all four setters run each time, so
                // no value leaks from the previous entity.
                contentContext.setContentTpl(replaceContent).setCurrEntityKey(entityKey).setBillObj(billObj)
                        .setIsEntry(false);
                content = noticeTplContext.getContentHandle().handle(contentContext);
            } else {
                // Without bill data the pass keeps the header-replaced HTML as it is.
                content = replaceContent;
            }
        }
        return content;
    }

    public void decorateTableContent(PdsNoticeTplContext noticeTplContext, Element rowElement, DynamicObject billObj,
                                     String entityKey) {
        // The row's outer HTML is the template that every generated row is cloned from.
        String rowHtml = rowElement.outerHtml();
        // 采取当前主入口 不需重新获取
        entityKey = null == billObj ? entityKey : billObj.getDynamicObjectType().getName();
        Set<String> tableEntityKeySet = getEntityKeySetByTpl(rowHtml);
        // 如果当前分录模版不包含当前实体标识 则不做处理
        if (tableEntityKeySet.add(entityKey)) {
            return;
        }
        Set<String> entryEntityKeySet = getEntryKeySetByTpl(rowHtml);
        // 如果包括多个分录 则不处理
        String entryKey = null;
        // A row mixing more than one entry key is left untouched.
        if (entryEntityKeySet.size() > 1) {
            return;
        }
        // With no entry key in the row, entryKey stays null.
        for (String entryEntityKey : entryEntityKeySet) {
            entryKey = entryEntityKey;
        }

        List<Map<String, String>> customTableDataList = getCustomTableData(noticeTplContext, entityKey, entryKey,
                rowHtml);
        // Custom rows take precedence over entry data; each map produces one row inserted before
        // the template row, in list order.
        if (customTableDataList.size() > 0) {
            for (Map<String, String> customTableDataMap : customTableDataList) {
                String content = replaceContent(customTableDataMap, rowHtml, true);
                rowElement.before(content);
            }
        } else if (null != billObj) {

            // 默认处理方式为分录
            DynamicObjectCollection cols = getEntryData(billObj, entryKey);
            // No entry collection under that key means the template row stays in place.
            if (null == cols) {
                return;
            }

            // A null map means no extra filter applies; otherwise only entry ids present in the
            // map are rendered.
            Map<String,DynamicObject> entryIdMap = getEntryDataByExtFilter(noticeTplContext,billObj,entityKey,entryKey);
            PdsNoticeContentContext contentContext = new PdsNoticeContentContext();
            int count = cols.size();
            for (int i = 0; i < count; i++) {
                // 自定义过滤表体id
                if(null == entryIdMap || null != entryIdMap.get(String.valueOf(cols.get(i).getPkValue()))){
                    contentContext.setContentTpl(rowHtml).setCurrEntityKey(entityKey).setBillObj(cols.get(i))
                            .setIsEntry(true);

                    // isEntry true lets fields prefixed with the entry name resolve against this
                    // row and the others against its parent bill.
                    String content = noticeTplContext.getContentHandle().handle(contentContext);
                    // 获取数据给html组装数据
                    rowElement.before(content);
                }

            }
        }
        // The template row is removed once its copies are inserted; with neither custom rows nor
        // bill data it is removed and nothing replaces it.
        rowElement.remove();
    }

    /**
     * 获取通过附加单据过滤后分录数据
     * @param noticeTplContext
     * @param billObj
     * @param entityKey
     * @param entryKey
     * @return
     */
    private Map<String,DynamicObject> getEntryDataByExtFilter(PdsNoticeTplContext noticeTplContext, DynamicObject billObj, String entityKey, String entryKey) {
        String tplNumber = noticeTplContext.getNoticeTpl().getString("number");
        // The filter number joins template number and entity key, e.g. "T001" and "pds_bill" give
        // "T001-pds_bill".
        String filterNumber = tplNumber + "-" + entityKey;
        QFilter extFilter = ExtFilterUtils.getExtQFilters("pds_extfilter", filterNumber,null,null);
        Map<String,DynamicObject> entryIdMap = null;
        if(null != extFilter) {
            StringBuilder selectFields = new StringBuilder("id");
            // Selects "id,<entryKey>.id as entryid", giving one result row per entry of the bill.
            selectFields.append(",").append(entryKey).append(".id as entryid");
            // Narrows the extra filter to the current bill only.
            extFilter.and("id","=",billObj.getPkValue());
            DynamicObjectCollection cols = QueryServiceHelper.query(entityKey,selectFields.toString(),extFilter.toArray());
            // The map is keyed by the entryid column, which the caller looks up per row.
            entryIdMap = DynamicObjectUtil.colsToMap(cols,"entryid");
        }
        return entryIdMap;
    }


    /**
     * 获取表头自定义数据
     *
     * @param noticeTplContext
     * @return ：
     */
    public Map<String, String> getCustomHeadData(PdsNoticeTplContext noticeTplContext, String entityKey) {
        Map<String, String> customData = null;
        // 自定义方法
        if (null != noticeTplContext.getCustomDataHandle()) {
            PdsNoticeCustomDataContext dataContext = new PdsNoticeCustomDataContext();
            dataContext.setNoticeTplContext(noticeTplContext).setEntityKey(entityKey);
            customData = noticeTplContext.getCustomDataHandle().getCustomHeadData(dataContext);
        }
        // A missing handler or a null result becomes an empty map, so callers can call size()
        // safely.
        if (null == customData) {
            customData = Collections.emptyMap();
        }
        return customData;

    }

    /**
     * 获取表体自定义数据
     *
     * @param noticeTplContext
     * @return ：
     */
    public List<Map<String, String>> getCustomTableData(PdsNoticeTplContext noticeTplContext, String entityKey,
                                                        String entryKey, String noticeTpl) {
        List<Map<String, String>> customTableData = null;
        // 自定义方法
        if (null != noticeTplContext.getCustomDataHandle()) {

            PdsNoticeCustomDataContext dataContext = new PdsNoticeCustomDataContext();
            dataContext.setNoticeTplContext(noticeTplContext).setEntityKey(entityKey).setEntryKey(entryKey)
                    .setNoticeTplStr(noticeTpl);
            customTableData = noticeTplContext.getCustomDataHandle().getCustomTableData(dataContext);
        }
        // Same null-to-empty rule as for header data.
        if (null == customTableData) {
            customTableData = Collections.emptyList();
        }

        return customTableData;

    }

    public List<Map<String, String>> getCustomTableData(PdsNoticeTplContext noticeTplContext, String entityKey,
                                                        String entryKey) {
        // Passes an empty template string to the four-argument form.
        return getCustomTableData(noticeTplContext, entityKey, entryKey, "");

    }

    public String replaceContent(Map<String, String> customData, String rowHtml, boolean isTable) {

        for (Map.Entry<String, String> customDataEntry : customData.entrySet()) {
            String val = customDataEntry.getValue();
            // Each "{key}" is replaced wherever it occurs; a null value becomes an empty string,
            // and values go in as given, with no HTML escaping.
            rowHtml = rowHtml.replace("{" + customDataEntry.getKey() + "}", null == val ? "" : val);

        }
        return rowHtml;
    }

    /**
     * 通过实体标识获取获取对应数据
     *
     * @param noticeTplContext
     * @param compKey
     * @return
     */
    public DynamicObject getCompData(PdsNoticeTplContext noticeTplContext, String compKey) {
        DynamicObject billObj = noticeTplContext.getBillObj();
        DynamicObject compData = null;
        try {
            compData = TemplateUtil.getCompData(billObj, compKey);
        } catch (Exception e) {
            // Failures are logged and null is returned, so callers must handle a missing result.
            BizLog.log("cont find compData : " + e.getMessage());
        }
        return compData;
    }

    public DynamicObjectCollection getEntryData(DynamicObject billObj, String entryKey) {
        DynamicObjectCollection cols = null;
        // Returns null unless the bill's type has that property and its value is a collection.
        DynamicProperty pro = billObj.getDynamicObjectType().getProperty(entryKey);
        if (null != pro) {
            Object data = billObj.get(entryKey);
            if (null != data && data instanceof DynamicObjectCollection) {
                cols = billObj.getDynamicObjectCollection(entryKey);
            }
        }
        return cols;
    }

    /**
     * 获取模板的获取模板的实体标识
     *
     * @param contentTpl
     * @return
     */
    public Set<String> getEntityKeySetByTpl(String contentTpl) {
        return PdsNoticeTplUtil.getEntityKeySetByTpl(contentTpl);
    }

    /**
     * 获取模板分录标识
     *
     * @param contentTpl
     * @return
     */
    public Set<String> getEntryKeySetByTpl(String contentTpl) {

        return PdsNoticeTplUtil.getEntryKeySetByTpl(contentTpl);

    }

    /**
     * 初始化处理类。。。
     *
     * @param noticeTplContext
     */
    public void initHandleData(PdsNoticeTplContext noticeTplContext) {
        // A single extension registered under the interface's simple name wins; if none is found
        // the default handler is used.
        IPdsNoticeTplInitDataHandle initHandle = ExtPluginFactory.getInstance()
                .getExtPluginInstanceSingle(IPdsNoticeTplInitDataHandle.class.getSimpleName(), null);
        // 不存在第三方扩展 则调用原有处理方式
        if (null == initHandle){
            initHandle = new PdsNoticeInitDataHandle();
        }
        initHandle.initData(noticeTplContext);

    }


}
