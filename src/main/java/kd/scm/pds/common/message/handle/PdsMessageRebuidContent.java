/*
 * Fills the placeholders {supplier}, {publisherphone}, {publisher}, {stopbiddate} and {opendate}
 * in the context's rebuild content. The values come from the bill's publisher, the project (or its
 * bidding rule) and the current supplier. Each value is also appended to the context's paramMap as
 * a one-entry map, keyed by the next numeric string index. The updated text is then stored back
 * into the context.
 */
package kd.scm.pds.common.message.handle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.message.IPdsMessageHandle;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageUtils;

/**
 *
 * @Description 通知函内容
 *
 */
public class PdsMessageRebuidContent implements IPdsMessageHandle {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsMessageContext context) {

        this.rebuidContent(context);
    }

    /**
     *
     * @Description 重新组装通知函内容变量
     *
     * @param context
     *
     */
    private void rebuidContent(PdsMessageContext context) {

        DynamicObject notifyObj = context.getBillObj();
        Map<String, Object> paramMap = context.getParamMap();
        String rebuidContent = context.getRebuidContent();
        DynamicObject supplierObj = context.getSupplierObj();

        // 发布人
        DynamicObject publisher = notifyObj.getDynamicObject("publisher");
        // The publisher name and phone stay empty strings when the bill has no publisher, which
        // blanks their placeholders.
        String publisherName = "";
        String publisherphone = "";
        if (null != publisher) {
            publisherName = publisher.getString("name");
            publisherphone = publisher.getString("phone");
        }

        DynamicObject project = PdsMessageUtils.getProjectObj(context);

        // 投标截止时间
        String stopbiddate = "";
        // 开标时间
        String opendate = ResManager.loadKDString("无", "PdsMessageRebuidContent_0", "scm-pds-common", new Object[0]);
        if (null != project) {
            DynamicObject sourceType = project.getDynamicObject("sourcetype");
            String sourceTypeNumber = sourceType.getString("number");
            Date stopBidDate = null;
            Date openDate = null;
            DynamicObject data = project;
            // For the VIE and ELECTRONIC_AUCTION source types, the dates are read from the bidding
            // rule object that getVieRule loads into the context, not from the project.
            if (SourceTypeEnums.getValues(SourceTypeEnums.VIE.getValue(), SourceTypeEnums.ELECTRONIC_AUCTION.getValue())
                    .contains(sourceTypeNumber)) {
                // 竞价时，需要获取竞价规则的时间
                // 获取竞价规则
                PdsMessageUtils.getVieRule(context);
                data = context.getVieRuleObj();
            }
            stopBidDate = data.getDate("stopbiddate");
            openDate = data.getDate("opendate");

            // 开标时间与投标截止时间
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (null != stopBidDate) {
                stopbiddate = sf.format(stopBidDate);
            }
            if (openDate != null) {
                opendate = sf.format(openDate);
            }
        }

        // New entries continue numbering from the current map size. With 3 existing entries, the
        // supplier is added at "3", the phone at "4", the publisher at "5", the stop-bid date at
        // "6" and the open date at "7".
        int size = paramMap.size();

        // 供应商
        String supplierName = supplierObj.getString("name");
        // The supplier is substituted and recorded only when its name is not null. If it is null,
        // the {supplier} text stays in the content and the later keys each start one lower.
        if (null != supplierName) {
            rebuidContent = rebuidContent.replace("{supplier}", supplierName);

            Map<String, String> supMap = new HashMap<>(1);
            supMap.put("supplier", supplierName);
            paramMap.put(String.valueOf(size++), supMap);
        }

        // 发布人电话
        rebuidContent = rebuidContent.replace("{publisherphone}", publisherphone);

        // From here on, each value is always substituted and recorded, even when it is empty.
        Map<String, String> phoneMap = new HashMap<>(1);
        phoneMap.put("publisherphone", publisherphone);
        paramMap.put(String.valueOf(size++), phoneMap);

        // 发布人
        rebuidContent = rebuidContent.replace("{publisher}", publisherName);

        Map<String, String> publisherMap = new HashMap<>(1);
        publisherMap.put("publisher", publisherName);
        paramMap.put(String.valueOf(size++), publisherMap);

        // 投标截止时间
        rebuidContent = rebuidContent.replace("{stopbiddate}", stopbiddate);

        Map<String, String> stopDateMap = new HashMap<>(1);
        stopDateMap.put("stopbiddate", stopbiddate);
        paramMap.put(String.valueOf(size++), stopDateMap);

        // 开标时间
        rebuidContent = rebuidContent.replace("{opendate}", opendate);

        Map<String, String> openDateMap = new HashMap<>(1);
        openDateMap.put("opendate", opendate);
        paramMap.put(String.valueOf(size++), openDateMap);

        // The write-back is required, because replace returns a new string rather than changing
        // the context's copy.
        context.setRebuidContent(rebuidContent);
    }
}
