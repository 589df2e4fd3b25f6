/*
 * Turns a bill, or one of its attached components, into PDF files through the platform print
 * service. Each output file becomes an attachment map, which is then either saved as a field
 * attachment record or uploaded into a bill's attachment panel. Template ids come from
 * bos_print_meta, looked up by form number or template number. generatePDFAttachment always prints
 * one object with one template, and every create* method passes its result through buildAttachMap
 * before storing it. getPrintAttachments repeats this over lists of bills and templates, while the
 * createCompPdfAttach and createBillPdfAttach entry points choose the most recently modified
 * enabled template, upload the files and refresh the view's panel.
 */
package kd.scm.pds.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * 打印工具类
 */
@SdkPublic
public class PdsReportUtils {
    private static final Log log = LogFactory.getLog(PdsReportUtils.class);
    /**
     * Shared by every call and thread, so incrementAndGet in buildAttachMap gives each attachment
     * map a different uid suffix even when two maps are built in the same millisecond; after
     * Integer.MAX_VALUE increments it wraps to negative numbers.
     */
    private static final AtomicInteger UID_SEQ = new AtomicInteger();

    /**
     * 获取单据号码对应的打印模板Id
     * @param billObj
     * @param number 打印模板号码
     * @return
     */
    public static String getPrintTplIdByNumber(DynamicObject billObj, String number) {
        // The template must belong to the bill's own entity and carry the given number; when no
        // row matches, null is returned rather than an id.
        QFilter qfilter = new QFilter("formid.number", "=", billObj.getDataEntityType().getName());
        qfilter.and("number", "=", number);
        DynamicObject queryOne = QueryServiceHelper.queryOne("bos_print_meta", "id", qfilter.toArray());
        if(null == queryOne) {
            return null;
        }
        return queryOne.getString("id");
    }

    /**
     * 获取实体编码对应的打印模板Id
     * @param entiyName 实体编码
     * @return 打印模板Id列表
     */
    public static List<String> getPrintTplIdByEntiyName(String entiyName) {
        QFilter qfilter = new QFilter("formid.number", "=", entiyName);
        // Only enabled templates of the entity are returned, as id strings in query order; a null
        // result becomes an empty list so callers can loop without a check.
        qfilter.and("enable", "=", "1");
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_print_meta", "id", qfilter.toArray());
        if(null == rows) {
            return Collections.emptyList();
        }
        return rows.stream().map(e -> e.getString("id")).collect(Collectors.toList());
    }

    /**
     * 生成PDF附件服务
     * @param billObj 单据动态对象
     * @param prtTplId 打印模板Id
     * @return 打印输出附件列表
     */
    public static List<PrtAttach.AttachDetail> generatePDFAttachment(DynamicObject billObj, String prtTplId) {
        // A null object gives an empty list, so callers that loop over the result build no
        // attachments.
        if(null == billObj) {
            return Collections.emptyList();
        }
        ArrayList<Object> pkIds = new ArrayList<>();
        pkIds.add(billObj.getPkValue());
        ArrayList<PrintTask> taskList = new ArrayList<>();
        PrintTask printTask = new PrintTask();
        printTask.setTplId(prtTplId);
        printTask.setPkIds(pkIds);
        // One task holding a single primary key, so the print work describes exactly one object;
        // the form id is taken from the object's own entity, which lets a component object be
        // printed with a template bound to that component's form.
        printTask.setPrintType("billForm");
        String formId = billObj.getDataEntityType().getName();
        printTask.setFormId(formId);
        taskList.add(printTask);

        PrintWork printWork = new PrintWork();
        // Language and export type are fixed here, so the output is always a PDF rendered in
        // zh_CN, whatever the user's locale.
        printWork.setPrintLang("zh_CN");
        printWork.setExpType("pdf");
        printWork.setTaskList(taskList);

        Map<String,Object> extParam = new HashMap<String, Object>(1);
        // The printrefquerycount value is read from a system parameter and passed on as a string
        // only when it is positive; zero or a negative value leaves extParam empty.
        long printRefQuerycount = PdsCommonUtils.object2Long(ParamUtil.getParamObj("0DUM2+6E41IA", "printrefquerycount"));
        if(printRefQuerycount > 0) {
            extParam.put("REF_QUERY_COUNT", String.valueOf(printRefQuerycount));
        }
        printWork.setExtParam(extParam);
        //执行打印，获取PDF打印文件
        try {
            // Any exception thrown while printing is logged and turned into an empty list, so the
            // create* methods upload or store nothing instead of failing.
            PrtAttach doPrint = BosPrintServiceHelper.execPrint(printWork);
            List<PrtAttach.AttachDetail> attachDetails = doPrint.getAttachDetail();
            return attachDetails;
        } catch (Exception e) {
            log.error("generatePDFAttachment exception:" + e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * 创建字段附件服务，仅返回附件Map映射
     * @param billObj 单据对象
     * @param prtTplId 打印模板Id
     * @param fileName 自定义文件名，为空则自动根据生成的PDF文件名作为名称
     * @return List<Map<String,Object>> 可以直接入参于attachPanelField控件
     */
    public static List<Map<String, Object>> createFieldAttachment(DynamicObject billObj, String prtTplId, String fileName) {
        // Every detail is mapped with a rebuilt URL. pageid joins the bill id and the template id,
        // so bill 1001 and template "abc" give "1001_abc". This lets outputs of different
        // templates on one page be told apart. pageid is put into the map before
        // createBdAttachment is called, so the map that method receives already carries it. The
        // primary key of the created record is then stored under attPk.
        List<Map<String, Object>> attachmentList = new ArrayList<>(8);
        List<PrtAttach.AttachDetail> attachDetails = generatePDFAttachment(billObj, prtTplId);
        for(PrtAttach.AttachDetail attachDetail : attachDetails) {
            Map<String, Object> attachMap = buildAttachMap(attachDetail, true, fileName);
            //对于字段附件产生的重建URL，且保存下来，做parent单据的pkid标识区分
            attachMap.put("pageid", billObj.getString("id") + "_" + prtTplId);
            attachMap.put("attPk", AttachmentUtils.createBdAttachment(attachMap).getPkValue());
            attachmentList.add(attachMap);
        }
        return attachmentList;
    }

    /**
     * 创建字段附件服务，可指定是否重建URL【自定义文件名称】
     * @param billObj 单据动态对象
     * @param prtTplId 打印模板Id
     * @param fileName 自定义文件名，为空则自动根据生成的PDF文件名作为名称
     * @param isRebuildUrl 是否重建URL
     * @return List<Map<String,Object>> 可以直接入参于attachPanelField控件
     */
    public static List<Map<String, Object>> createFieldAttachmentAndRebuildUrl(DynamicObject billObj, String prtTplId, String fileName, boolean isRebuildUrl) {
        // Same flow as createFieldAttachment, but the caller chooses between a rebuilt URL and the
        // raw print path, and the key of the created record is not copied back into the map.
        List<Map<String, Object>> attachmentList = new ArrayList<>(8);
        List<PrtAttach.AttachDetail> attachDetails = generatePDFAttachment(billObj, prtTplId);
        for(PrtAttach.AttachDetail attachDetail : attachDetails) {
            Map<String, Object> attachMap = buildAttachMap(attachDetail, isRebuildUrl, fileName);
            //对于字段附件产生的重建URL，且保存下来，做parent单据的pkid标识区分
            attachMap.put("pageid", billObj.getString("id") + "_" + prtTplId);
            AttachmentUtils.createBdAttachment(attachMap);
            attachmentList.add(attachMap);
        }
        return attachmentList;
    }

    /**
     * 创建单据附件面板附件，具备自动实体附件创建和附件信息集映射服务
     * @param billObj
     * @param prtTplId
     */
    public static List<Map<String, Object>> createPanelAttachment(DynamicObject billObj, String prtTplId, String attachPanelKey) {
        // A null file name makes buildAttachMap keep the name of each print file.
        return createPanelAttachment(billObj, prtTplId, attachPanelKey, null);
    }

    /**
     * 创建单据附件面板附件，自定义文件名
     * @param billObj 单据对象
     * @param prtTplId 打印模板
     * @param attachPanelKey 附件面板标识
     * @param fileName 附件名称
     * @return 返回附件信息
     */
    public static List<Map<String, Object>> createPanelAttachment(DynamicObject billObj, String prtTplId, String attachPanelKey, String fileName) {
        // Each map keeps the raw print file path as its URL. The whole list goes to the bill's
        // panel, found by entity name and primary key, in a single upload call, which is made even
        // when printing produced nothing.
        List<Map<String, Object>> attachmentList = new ArrayList<>(8);
        List<PrtAttach.AttachDetail> attachDetails = generatePDFAttachment(billObj, prtTplId);
        for(PrtAttach.AttachDetail attachDetail : attachDetails) {
            Map<String, Object> attachMap = buildAttachMap(attachDetail, false, fileName);
            attachmentList.add(attachMap);
        }
        AttachmentServiceHelper.upload(billObj.getDataEntityType().getName(), billObj.getPkValue(), attachPanelKey, attachmentList);
        return attachmentList;
    }

    /**
     * 创建单据附件面板附件，具备自动实体附件创建和附件信息集映射服务，注意此API仅适用于附加单据作为打印数据源
     * @param billObj 主数据源单据对象
     * @param compObj 附加单据对象
     * @param prtTplId 打印模板Id
     * @param attachPanelKey 附件面板标识
     * @return 主数据源单据的附件面板附件信息列表
     */
    public static List<Map<String, Object>> createPanelAttachment(DynamicObject billObj, DynamicObject compObj, String prtTplId, String attachPanelKey) {
        // A null file name makes buildAttachMap keep the name of each print file.
        return createPanelAttachment(billObj, compObj, prtTplId, attachPanelKey, null);
    }

    /**
     * 创建单据附件面板附件，具备自动实体附件创建和附件信息集映射服务，注意此API仅适用于附加单据作为打印数据源
     * 增加自定义名称功能
     * @param billObj
     * @param compObj 附加单据对象
     * @param prtTplId
     * @param attachPanelKey
     * @param fileName
     * @return
     */
    public static List<Map<String, Object>> createPanelAttachment(DynamicObject billObj, DynamicObject compObj, String prtTplId, String attachPanelKey, String fileName) {
        // The PDF is rendered from compObj, but the upload below targets billObj's panel, so the
        // component's printout is attached to the main bill.
        List<Map<String, Object>> attachmentList = new ArrayList<>(8);
        List<PrtAttach.AttachDetail> attachDetails = generatePDFAttachment(compObj, prtTplId);
        for(PrtAttach.AttachDetail attachDetail : attachDetails) {
            Map<String, Object> attachMap = buildAttachMap(attachDetail, false, fileName);
            attachmentList.add(attachMap);
        }
        AttachmentServiceHelper.upload(billObj.getDataEntityType().getName(), billObj.getPkValue(), attachPanelKey, attachmentList);
        return attachmentList;
    }

    /**
     * 创建单据附件面板附件，可指定是否重建URL
     * @param billObj 单据对象
     * @param prtTplId 打印模板
     * @param attachPanelKey 附件面板标识
     * @param isRebuildUrl 是否重建URL
     */
    public static List<Map<String, Object>> createPanelAttachmentAndRebuildUrl(DynamicObject billObj, String prtTplId, String attachPanelKey, boolean isRebuildUrl) {
        // A null file name makes buildAttachMap keep the name of each print file.
        return createPanelAttachmentAndRebuildUrl(billObj, prtTplId, attachPanelKey, isRebuildUrl, null);
    }

    /**
     * 创建单据附件面板附件，可指定是否重建URL
     * @param billObj 单据对象
     * @param prtTplId 打印模板
     * @param attachPanelKey 附件面板标识
     * @param isRebuildUrl 是否重建URL
     * @param fileName 自定义文件名
     * @return 附件列表
     */
    public static List<Map<String, Object>> createPanelAttachmentAndRebuildUrl(DynamicObject billObj, String prtTplId, String attachPanelKey, boolean isRebuildUrl, String fileName) {
        // Same flow as the four-argument createPanelAttachment, except that isRebuildUrl decides
        // whether each URL is rebuilt or left as the print path.
        List<Map<String, Object>> attachmentList = new ArrayList<>(8);
        List<PrtAttach.AttachDetail> attachDetails = generatePDFAttachment(billObj, prtTplId);
        for(PrtAttach.AttachDetail attachDetail : attachDetails) {
            Map<String, Object> attachMap = buildAttachMap(attachDetail, isRebuildUrl, fileName);
            attachmentList.add(attachMap);
        }
        AttachmentServiceHelper.upload(billObj.getDataEntityType().getName(), billObj.getPkValue(), attachPanelKey, attachmentList);
        return attachmentList;
    }

    /**
     * 创建单据附件面板附件，可指定是否重建URL，注意此API仅适用于附加单据作为打印数据源
     * @param billObj 原始单据对象，主数据源
     * @param compObj 作为compObj,附加单据
     * @param prtTplId 打印模板
     * @param attachPanelKey 附件面板标识
     * @param isRebuildUrl 是否重建URL
     */
    public static List<Map<String, Object>> createPanelAttachmentAndRebuildUrl(DynamicObject billObj, DynamicObject compObj, String prtTplId, String attachPanelKey, boolean isRebuildUrl) {
        // A null file name makes buildAttachMap keep the name of each print file.
        return createPanelAttachmentAndRebuildUrl(billObj, compObj, prtTplId, attachPanelKey, isRebuildUrl, null);
    }

    /**
     * 创建单据附件面板附件，可指定是否重建URL，注意此API仅适用于附加单据作为打印数据源
     * @param billObj 原始单据对象，主数据源
     * @param compObj 作为compObj,附加单据
     * @param prtTplId 打印模板
     * @param attachPanelKey 附件面板标识
     * @param isRebuildUrl 是否重建URL
     * @param fileName 自定义文件名
     */
    public static List<Map<String, Object>> createPanelAttachmentAndRebuildUrl(DynamicObject billObj, DynamicObject compObj, String prtTplId, String attachPanelKey, boolean isRebuildUrl, String fileName) {
        // The printout comes from compObj, while billObj supplies the entity name and key of the
        // panel that receives it; isRebuildUrl controls the URL form.
        List<Map<String, Object>> attachmentList = new ArrayList<>(8);
        List<PrtAttach.AttachDetail> attachDetails = generatePDFAttachment(compObj, prtTplId);
        for(PrtAttach.AttachDetail attachDetail : attachDetails) {
            Map<String, Object> attachMap = buildAttachMap(attachDetail, isRebuildUrl, fileName);
            attachmentList.add(attachMap);
        }
        AttachmentServiceHelper.upload(billObj.getDataEntityType().getName(), billObj.getPkValue(), attachPanelKey, attachmentList);
        return attachmentList;
    }

    /**
     * 构建返回PDF附件信息Map
     * @param attachDetail PrtAttach.AttachDetail
     * @param isRebuildUrl 重建URL标识符
     * @param fileName 自定义文件名
     * @return Map<String, Object> 附件Map信息
     */
    private static Map<String, Object> buildAttachMap(PrtAttach.AttachDetail attachDetail, boolean isRebuildUrl, String fileName) {
        // A single millisecond reading fills createdate and lastModified and also forms the middle
        // part of the uid, so all three agree for one map; the creator is the current request's
        // user.
        Map<String, Object> attachMap = new HashMap<>(16);
        long time = System.currentTimeMillis();
        attachMap.put("createdate", time);
        attachMap.put("creator", RequestContext.get().getCurrUserId());
        attachMap.put("lastModified", time);
        attachMap.put("status", "success");

        String attType = attachDetail.getFileType();
        attachMap.put("type", attType);
        // A non-blank custom name gets ".pdf" appended unless ".pdf" already appears anywhere in
        // it: "Bid" becomes "Bid.pdf", while "Bid.pdf" and "a.pdf.bak" stay as they are. A null,
        // empty or all-space name falls back to the print file's name.
        if(!StringUtils.isBlank(fileName)) {
            //1.如果是自定义文件名
            StringBuilder fileNameSb = new StringBuilder(fileName);
            if(!fileName.contains(".pdf")) {
                fileNameSb.append(".pdf");
            }
            attachMap.put("name", fileNameSb.toString());
        }else {
            //2.如果是自动PDF文件名
            attachMap.put("name", attachDetail.getFileName());
        }
        //获取附件长度
        try {
            // The size is found by reading the whole file into memory, and try-with-resources
            // closes the stream afterwards. A null stream gives size 0. An IOException is only
            // logged, so the map is still returned, just without a size key.
            try (InputStream in = BosPrintServiceHelper.getFileInputStream(attachDetail.getFilePath())) {
                byte[] AttByte = InputStreamToByte(in);
                attachMap.put("size", AttByte.length);
            }
        } catch (IOException e1) {
            //无法获取附件输入流
            BizLog.log("buildAttachMap exception:"+e1.getMessage());
        }
        // The uid has the form "rc-upload-<millis>-<n>"; n counts up for each attachment built.
        // fieldAttach2PanelAttach matches stored rows by this uid.
        StringBuilder uid = new StringBuilder();
        uid.append("rc-upload-");
        uid.append(time);
        uid.append('-');
        uid.append(UID_SEQ.incrementAndGet());
        // With a time of 1234 and a counter that reaches 7, the uid is "rc-upload-1234-7".
        attachMap.put("uid", uid.toString());
        // A rebuilt URL is derived by AttachmentUtils from the file path and file name; otherwise
        // the map points straight at the print service's file path.
        if(isRebuildUrl) {
            //重建URL
            attachMap.put("url", AttachmentUtils.rebuildUrl(attachDetail.getFilePath(), attachDetail.getFileName()));
        }else {
            //直接使用打印文件路径
            attachMap.put("url", attachDetail.getFilePath());
        }
        return attachMap;
    }

    /**
     * 输入流转换字节数组
     *
     * @param in 输入流
     * @return 字节数组
     */
    private static byte[] InputStreamToByte(InputStream in) throws IOException {
        // A null stream yields an empty array, so buildAttachMap records size 0 instead of
        // failing.
        if (null == in) {
            return new byte[0];
        }
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        int ch;
        // Reads one byte per read() call until end of stream; closing the ByteArrayOutputStream
        // afterwards has no effect on the returned copy.
        while ((ch = in.read()) != -1) {
            bytestream.write(ch);
        }
        byte[] imgdata = bytestream.toByteArray();
        bytestream.close();
        return imgdata;
    }

    /**
     * 根据单据实体编码、主键ID集合、打印模板ID集合和附件面板标识，获取各个单据对应的PDF附件信息
     * @param entityName 单据编码OBJ
     * @param billIds 单据ID集合
     * @param prtTplIds 打印模板ID集合，如果为null或空的话，则取实体绑定的启用状态的模板
     * @param attachPanelKey 附件面板字段标识
     * @return 所有单据生成的PDF附件信息
     */
    public static List<Map<String, Object>> getPrintAttachments(String entityName, List<Long> billIds, List<String> prtTplIds, String attachPanelKey) {
        // Returns null, not an empty list, when no ids are given, so callers must check for null.
        if(null == billIds || billIds.size() == 0){
            return null;
        }

        // When no templates are given, the entity's enabled templates are used; if there are none
        // either, the result is null.
        if(null == prtTplIds || prtTplIds.size() == 0){
            prtTplIds = PdsReportUtils.getPrintTplIdByEntiyName(entityName);
            if(null == prtTplIds || prtTplIds.size() == 0){
                return null;
            }
        }

        //转换单据标识为单据对象
        Map<Long, DynamicObject> billObjMap = getObjMap(entityName, billIds);

        List<Map<String, Object>> prtAttachMaps = new ArrayList<>(8);

        // Templates form the outer loop and bills the inner one, so results are grouped by
        // template first. For example, templates T1 and T2 with bills B1 and B2 produce T1-B1,
        // T1-B2, T2-B1, T2-B2, and each pair is printed separately.
        for(String prtTplId : prtTplIds) {
            for (Long billId : billIds) {
                // Ids whose bill getObjMap did not load are skipped without notice.
                DynamicObject billObj = billObjMap.get(billId);
                if (null == billObj) {
                    continue;
                }
                List<Map<String, Object>> prtAttachMap = new ArrayList<>(8);
                // A null panel key means field attachments with an empty file name, so the print
                // file's own name is used. Any non-null key selects the panel branch and names the
                // panel uploaded to.
                if (null == attachPanelKey) {
                    //如果附件面板标识为空，则默认为是字段附件，生成字段附件
                    List<Map<String, Object>> prtAttachList = PdsReportUtils.createFieldAttachment(billObj, prtTplId, "");
                    if(null != prtAttachList) {
                        //在字段附件/图片附件场景下，如果支持多个打印模板输出附件，附件需要增加区分标识pageid，所以这个场景下如果在一个页面输出多个打印模板顺源生成附件，在列表呈现时，需要根据pageid做分页显示
                        prtAttachMap = PdsReportUtils.fieldAttach2PanelAttach(prtAttachList,billId);
                    }
                } else {
                    //创建附件面板附件
                    prtAttachMap = PdsReportUtils.createPanelAttachment(billObj, prtTplId, attachPanelKey);
                }
                // prtAttachMap starts as an empty list, so a pair whose field conversion is
                // skipped adds nothing.
                prtAttachMaps.addAll(prtAttachMap);
            }
        }

        // An empty combined result is reported as null, matching the early returns above.
        if (null == prtAttachMaps || prtAttachMaps.size() == 0) {
            return null;
        }
        return prtAttachMaps;
    }

    /**
     * 根据实体编码和主键ID集合，获取单据对象
     * @param entityName 实体编码
     * @param billIds 主键ID集合
     * @return 根据主键ID构建的单据对象集合Map
     */
    public static Map<Long, DynamicObject> getObjMap(String entityName, List<Long> billIds) {
        // Loads only the id field, enough for printing by primary key; ids with no stored bill are
        // simply absent from the map.
        QFilter filter = new QFilter("id", "in", billIds);
        DynamicObject[] billObjs = BusinessDataServiceHelper.load(entityName, "id", filter.toArray());
        Map<Long, DynamicObject> billObjMap = new HashMap<>(billIds.size());
        for (DynamicObject obj : billObjs) {
            billObjMap.put(obj.getLong("id"), obj);
        }
        return billObjMap;
    }

    /**
     * 字段附件转换附件面板附件
     * @param prtAttachMap 返回的字段附件Map信息
     * @param billId 单据ID
     * @return 可以直接放入附件面板的List<Map<String, Object>>集合
     */
    public static List<Map<String, Object>> fieldAttach2PanelAttach(List<Map<String, Object>> prtAttachMap, long billId) {
        // Returns stored bd_attachment rows in place of the given field maps where such rows
        // exist. Example: maps with uids u1, u2 and u3, where rows exist for u1 and u3, give two
        // row-based maps followed by the original u2 map. When no row is found at all, the result
        // is an empty list, not the original maps.
        List<Map<String, Object>> newPrtAttachMap = new ArrayList<>(8);
        Set<String> uidSet = new HashSet<>(8);
        for(Map<String, Object> prtAttach : prtAttachMap) {
            // String.valueOf turns a missing uid into the text "null" rather than skipping it.
            uidSet.add(String.valueOf(prtAttach.get("uid")));
        }
        //限定前端描述的字段附件的附件，因为后台始终插入一条记录，而前台才是真实关联单据并显示在附件列表上的，有可能会剩下没删除的数据，这里只要通过UID能够找到数据
        //这里进行判断是否找到了附件实体表数据，找到了，说明进行了附件保存，如果没找到，那么可能字段附件没有进行入库。
        QFilter qfilter = new QFilter("uid", "in", uidSet);
        DynamicObject[] attachInfoRows = PdsCommonUtils.loadBillObjsByQFilter("bd_attachment", qfilter);
        if(null == attachInfoRows || attachInfoRows.length == 0){
            return newPrtAttachMap;
        }
        for(DynamicObject attachInfo : attachInfoRows) {
            Map<String, Object> attachMap = new HashMap<>(16);
            // Each row-based map is tagged with the bill id as a string before setAttachMapValue
            // copies the stored attachment fields into it.
            attachMap.put("billPkId", String.valueOf(billId));
            AttachmentUtils.setAttachMapValue(attachMap, attachInfo);
            newPrtAttachMap.add(attachMap);
            //已经找到添加的，直接从map中剔除
            uidSet.remove(attachInfo.get("uid"));
        }
        if(uidSet.size() <= 0) {
            //已经全部找到关联记录
            return newPrtAttachMap;
        }else {
            // Grouping by uid lets every original map that shares a leftover uid be added back
            // together, in the order in which uids come out of the set.
            Map<Object, List<Map<String, Object>>> tempMap = prtAttachMap.stream().collect(Collectors.groupingBy(e -> e.get("uid")));
            for(String uid: uidSet){
                List<Map<String, Object>> tempAttachMap = tempMap.get(uid);
                if(null != tempAttachMap) {
                    newPrtAttachMap.addAll(tempAttachMap);
                }
            }
        }
        return newPrtAttachMap;
    }

    /**
     * 根据单据标识符，打开标书WEB版弹出页面
     * @param view 视图布局
     * @param isComponent 是否是子页面
     * @param entryName 分录实体标识
     */
    public static void openCreatePdf(IFormView view, boolean isComponent, String entryName) {
        // On a top-level page the view's own entity is both entityname and compkey, with row 0. On
        // a sub-page the parent's entity becomes entityname and the view's entity compkey,
        // together with the selected row of entryName.
        Map<String, Object> paramMap = new HashMap<>(4);
        if(!isComponent) {
            //不是子页面
            paramMap.put("entityname", view.getEntityId());
            paramMap.put("compkey", view.getEntityId());
            paramMap.put("currentrow", 0);
        }else {
            //是子页面
            paramMap.put("entityname", view.getParentView().getEntityId());
            paramMap.put("compkey", view.getEntityId());
            int index = view.getModel().getEntryCurrentRowIndex(entryName);
            // Without a selected row, or when the entry has no rows, a tip is shown and the
            // pds_print_pdf page is not opened.
            if (index < 0 || view.getModel().getEntryRowCount(entryName) == 0) {
                view.showTipNotification(ResManager.loadKDString("请选中一行数据进行标书编制。", "PdsReportUtils_0", "scm-pds-common", new Object[0]));
                return;
            }
            paramMap.put("currentrow", index);
            paramMap.put("entryname", entryName);
        }
        OpenFormUtils.openDynamicPage(view, "pds_print_pdf", ShowType.Modal, paramMap, null);
    }

    /**
     * 为单据的各附加组件生成PDF附件并上传到附件面板
     */
    public static void createCompPdfAttach(ExtPluginContext context) {
        boolean isChanged = false;
        // The component form keys come from the bill. The panel key falls back to
        // "attachmentpanel" when the context parameter does not supply one.
        List<String> compKeys = TemplateUtil.getCompKeyList(context.getBillObj());
        String attachPanelKey = PdsCommonUtils.object2String(context.getParamMap().get("attachmentpanel"), "attachmentpanel");
        Map<String, String> compKey2PrtTplIdMap = new HashMap<>(compKeys.size());
        if(!compKeys.isEmpty()) {
            QFilter prtFilter = new QFilter("formid.number", "in", compKeys);
            prtFilter.and("enable", "=", "1");
            // Enabled templates for all component forms are fetched in one query, newest
            // modifytime first; putIfAbsent then keeps only the first row per form. For example,
            // if form X has templates modified at times 1 and 2, the one from time 2 is used.
            DynamicObjectCollection prtTplObjs = QueryServiceHelper.query("bos_print_meta", "id,formid.number", prtFilter.toArray(), " modifytime desc");
            if(null != prtTplObjs) {
                for(DynamicObject row : prtTplObjs) {
                    compKey2PrtTplIdMap.putIfAbsent(row.getString("formid.number"), row.getString("id"));
                }
            }
        }
        // Components with no enabled template, or with no data in the bill, are skipped. Each
        // remaining one is printed on its own and uploaded into the main bill's panel with a
        // rebuilt URL.
        for(String compKey : compKeys) {
            String prtTplId = compKey2PrtTplIdMap.get(compKey);
            if(null == prtTplId) {
                continue;
            }
            DynamicObject compObj = TemplateUtil.getCompData(context.getBillObj(), compKey);
            if(null == compObj) {
                continue;
            }
            String fileName = PdsCommonUtils.object2String(context.getParamMap().get("filename"), null);
            PdsReportUtils.createPanelAttachmentAndRebuildUrl(context.getBillObj(), compObj, prtTplId, attachPanelKey, true, fileName);
            isChanged = true;
        }
        // The panel is refreshed only after at least one upload and only when the context carries
        // a view, so calls without a view just store the attachments.
        if(isChanged) {
            if(null != context.getView()) {
                context.getView().updateView(attachPanelKey);
                context.getView().sendFormAction(context.getView());
            }
        }
    }

    /**
     * 通过扩展插件为当前页面单据生成组件PDF附件
     */
    public static void createCompPdfAttach(IFormView view, String attachPanelKey, String number) {
        ExtPluginContext context = new ExtPluginContext();
        context.setView(view);
        // The context holds the view's current data entity and the panel key but no filename
        // entry, so the handler registered under number gets a null file name unless it sets one
        // itself.
        context.setBillObj(view.getModel().getDataEntity(true));
        context.getParamMap().put("attachmentpanel", attachPanelKey);
        ExtPluginFactory.executeExtplugin(number, context, false);
    }

    /**
     * 按打印模板生成单据PDF附件并上传到附件面板
     */
    public static void createBillPdfAttach(ExtPluginContext context) {
        boolean isChanged = false;
        String number = PdsCommonUtils.object2String(context.getParamMap().get("number"), "");
        String attachPanelKey = PdsCommonUtils.object2String(context.getParamMap().get("attachmentpanel"), "attachmentpanel");
        QFilter qfilter = null;
        // A non-blank number selects templates by template number alone, without limiting them to
        // the bill's form; otherwise any enabled template of the bill's form qualifies.
        if(!StringUtils.isBlank(number)) {
            qfilter = new QFilter("number", "=", number);
        }else {
            qfilter = new QFilter("formid.number", "=", context.getBillObj().getDataEntityType().getName());
        }
        qfilter.and("enable", "=", "1");
        DynamicObjectCollection prtTplObjs = QueryServiceHelper.query("bos_print_meta", "id", qfilter.toArray(), " modifytime desc");
        if(null == prtTplObjs || prtTplObjs.size() == 0) {
            return;
        }
        // The number variable is reused to hold the id of the most recently modified matching
        // template. That id is printed with a rebuilt URL and the print file's own name.
        number = prtTplObjs.get(0).getString("id");
        PdsReportUtils.createPanelAttachmentAndRebuildUrl(context.getBillObj(), number, attachPanelKey, true);
        isChanged = true;
        if(isChanged) {
            if(null != context.getView()) {
                context.getView().updateView(attachPanelKey);
                context.getView().sendFormAction(context.getView());
            }
        }
    }
}
