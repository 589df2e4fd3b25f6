/*
 * Shared steps for the gatherers: resolving the current catalogue's records, reading options from
 * the catalogue row, registering attachment maps in the archive package and marking failure.
 * getFileDatas caches the records it loads on the context, so several handlers working on one
 * catalogue share a single load. addAttachment resolves each map to a bd_attachment id, finds or
 * creates the archive row for the current catalogue, and links each id there only once.
 */
package kd.scm.pds.common.archive.gather;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.archive.PdsFileContext;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 文件归档收集的公共处理：取当前资料目录的业务数据，把附件登记到归档数据包的资料目录行。
 */
final class PdsFileGatherHelper {

    private PdsFileGatherHelper() {
    }

    /**
     * The records already found for the current catalogue, or else those matching its filter;
     * empty when neither is known.
     */
    static DynamicObject[] getFileDatas(PdsFileContext context) {
        // Records already set on the context win even when the array is empty; an empty non-null
        // array is returned as is and does not trigger a load.
        DynamicObject[] datas = context.getCurrentFileDatas();
        if (null != datas) {
            return datas;
        }
        QFilter qfilter = context.getCurrentQFilter();
        String entity = context.getCurrentFileObjEntity();
        // Without a filter or an entity nothing is loaded or cached, so a later call tries again.
        if (null == qfilter || null == entity) {
            return new DynamicObject[0];
        }
        datas = PdsCommonUtils.loadBillObjsByQFilter(entity, qfilter);
        // Cached so that later calls for this catalogue skip the load.
        context.setCurrentFileDatas(datas);
        return datas;
    }

    /**
     * The option text of the current catalogue row, or null when the row lacks the field.
     */
    static String getFileObjOption(PdsFileContext context, String field) {
        DynamicObject fileObj = context.getCurrentFileObj();
        // Catalogue rows whose type lacks the field yield null, which callers treat like a blank
        // option.
        if (null == fileObj || !fileObj.getDataEntityType().getProperties().containsKey(field)) {
            return null;
        }
        return fileObj.getString(field);
    }

    /**
     * Registers one attachment map: finds its bd_attachment by pk, or by uid when the map carries
     * no pk (creating it when none exists), links it once to the archive row of the current
     * catalogue and adds the map to the context's attachments.
     */
    static void addAttachment(PdsFileContext context, Map<String, Object> attachMap) {
        DynamicObject attachObj = null;
        Object uid = attachMap.get("uid");
        // The uid lookup is tried only for maps that carry neither attPk nor attPkId, such as the
        // rich-text maps whose uid stays the same across runs.
        if (null != uid && null == attachMap.get("attPk") && null == attachMap.get("attPkId")) {
            attachObj = AttachmentFieldServiceHelper.getAttCreatorByUID(String.valueOf(uid));
        }
        // Sources are tried in order: the record found by uid, else attPk, then attPkId when the
        // id is still 0, then a newly created record; for example, an attPk that converts to 0
        // with attPkId 55 ends at 55.
        long attachId = null == attachObj ? PdsCommonUtils.object2Long(attachMap.get("attPk")) : SrmCommonUtil.getPkValue(attachObj);
        if (attachId == 0L) {
            attachId = PdsCommonUtils.object2Long(attachMap.get("attPkId"));
        }
        if (attachId == 0L) {
            // Reached only when no existing id was found, and the created record's pk is used.
            attachId = SrmCommonUtil.getPkValue(AttachmentUtils.createBdAttachment(attachMap));
        }
        DynamicObjectCollection attachRows = getArchiveRow(context).getDynamicObjectCollection("fileattach");
        // A linear scan over the row's files keeps each attachment id at most once per catalogue;
        // a duplicate returns before its map reaches the context list.
        for (DynamicObject attachRow : attachRows) {
            if (PdsCommonUtils.object2Long(attachRow.get("fbasedataid_id")) == attachId) {
                return;
            }
        }
        attachRows.addNew().set("fbasedataid", attachId);
        // Only maps that are linked for the first time reach the context's attachment list.
        context.getAttachments().add(attachMap);
    }

    /**
     * The archive package row of the current catalogue, added when missing.
     */
    private static DynamicObject getArchiveRow(PdsFileContext context) {
        // Rows are matched by catalogue pk, and the first match wins.
        DynamicObjectCollection rows = context.getArchiveFileObj().getDynamicObjectCollection("entryentity");
        long catalogueId = SrmCommonUtil.getPkValue(context.getCurrentFileCatalogue());
        for (DynamicObject row : rows) {
            if (SrmCommonUtil.getPkValue(row.getDynamicObject("filecatalogue")) == catalogueId) {
                return row;
            }
        }
        // A new row carries only its catalogue, and the caller fills its fileattach collection.
        DynamicObject row = rows.addNew();
        row.set("filecatalogue", context.getCurrentFileCatalogue());
        return row;
    }

    /**
     * A later failure overwrites the message, so only the last one remains; this helper only ever
     * sets succeeded to false.
     */
    static void fail(PdsFileContext context, String message) {
        context.setMessage(message);
        context.setSucced(false);
    }
}
