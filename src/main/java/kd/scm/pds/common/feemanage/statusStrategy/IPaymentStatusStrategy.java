/*
 * Defines how a surplus bill entry in src_payment has its payment status updated, with default
 * steps plus verifyPayStatus and handlePayStatus left to implementers. updatePayStatus runs
 * handleContext, then verifyPayStatus, and only while the context's succeeded flag is true goes on
 * to handleBaseInfo, handleAttachment and handlePayStatus in that order. All steps share the
 * FeeManageContext, whose opkey, dataMap and paymentObj carry the state between them. getPayStatus
 * reads the entry's paystatus, locating the entry by id or by project, package, surplus type and
 * supplier through getEntryIdByDataMap.
 */
package kd.scm.pds.common.feemanage.statusStrategy;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.feemanage.FeeManageConfig;
import kd.scm.pds.common.feemanage.FeeManageContext;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * Description: 多余金账单处理接口
 */

@SdkPublic
public interface IPaymentStatusStrategy extends Serializable
{
    /**
     * Description: 初始化处理上下文
     *
     */
    default void handleContext(FeeManageContext context)
    {
        // Cleared first so that every early return leaves the context marked as failed.
        context.setSucced(false);
        if (context.getOpkey() == null)
        {
            // When the context has no opkey, the dataMap must hold an "opkey" entry, since its
            // value is read with toString().
            String opkey = context.getDataMap().get("opkey").toString();
            context.setOpkey(opkey);
        }
        // A blank opkey returns with the flag still false.
        if (StringUtils.isBlank(context.getOpkey()))
        {
            return;
        }
        DynamicObject paymentObj = context.getPaymentObj();
        {
            if (null == paymentObj)
            {
                long entryId = context.getEntryid();
                // An entryid of 0 in the context means it was never set.
                if (entryId == 0)
                {
                    // 如果没有设置多余金额分录id，从dataMap中获取
                    entryId = PdsCommonUtils.object2Long(context.getDataMap().get("entryid"));
                }
                // Existence is checked before loading; an unknown id leaves paymentObj null, so
                // the method returns with the flag false.
                if (QueryServiceHelper.exists("src_payment", entryId))
                {
                    paymentObj = BusinessDataServiceHelper.loadSingle(entryId, "src_payment");
                }
            }
            if (null == paymentObj)
            {
                return;
            }
            context.setPaymentObj(paymentObj);
        }
        // Reached only with a non-blank opkey and a payment object in the context.
        context.setSucced(true);
    }

    /**
     * Description: 校验上下文处理结果
     */
    void verifyPayStatus(FeeManageContext context);

    /**
     * Description:默认处理基础人员字段
     */
    default void handleBaseInfo(FeeManageContext context)
    {
        // Writes dataMap values cfm, cfmdate and cfmopinion into fields named after the opkey,
        // e.g. opkey "transfer" fills transferuser, transferdate and transferopinion; needs the
        // paymentObj that handleContext sets on success.
        String opKey = context.getOpkey();
        // 提交记录无移交人员，移交日期，意见等基础信息
        if ("submit".equals(opKey))
        {
            return;
        }
        // exempt 的 opKey与确认相同
        if ("exempt".equals(opKey))
        {
            // Exempt therefore fills the confirm fields: confirmuser, confirmdate and
            // confirmopinion.
            opKey = "confirm";
        }
        context.getPaymentObj().set(opKey + "user", context.getDataMap().get("cfm"));
        context.getPaymentObj().set(opKey + "date", context.getDataMap().get("cfmdate"));
        context.getPaymentObj().set(opKey + "opinion", context.getDataMap().get("cfmopinion"));
    }

    /**
     * Description: 处理上传凭证字段
     */
    default void handleAttachment(FeeManageContext context)
    {
        // 上传凭证二
        Object voucherObj = context.getDataMap().get("voucher2");
        // Only voucher2 is handled here; its value must be a Set, and a null value leaves the
        // field unchanged.
        if (null != voucherObj)
        {
            MultiBasedataUtils.setMultiBasedataForEntryRow(context.getPaymentObj(), (Set)voucherObj,
                "voucher2");
        }
    }

    /**
     * Description: 处理多余金账单活动中的付款状态
     *
     */
    void handlePayStatus(FeeManageContext context);

    /**
     * Description: 账单状态处理，供外部调用
     */
    default void updatePayStatus(FeeManageContext context)
    {
        // 1、初始化处理上下文
        this.handleContext(context);
        // 2、校验上下文
        this.verifyPayStatus(context);
        // Checked after verifyPayStatus, so steps 3 to 5 run only when the flag is true at this
        // point.
        if (!context.isSucced())
        {
            return;
        }
        // 3、处理基础信息
        this.handleBaseInfo(context);
        // 4、处理附件
        this.handleAttachment(context);
        // 5、处理付款状态
        this.handlePayStatus(context);
    }

    /**
     * Description: 账单状态查询，可外部直接调用 dataMap入参： 项目id：projectid 供应商id：supplierid 如果是包：packageid
     * 多余金账单类型：surplustype
     */

    default String getPayStatus(FeeManageContext context)
    {
        // Unlike handleContext, a missing id is resolved through getEntryIdByDataMap, which can
        // search by project and supplier.
        DynamicObject paymentObj = context.getPaymentObj();
        {
            if (null == paymentObj)
            {
                long entryId = context.getEntryid();
                if (entryId == 0)
                {
                    // 通过dataMap中的数据组装出查找条件返回查询结果
                    entryId = getEntryIdByDataMap(context);
                }
                if (QueryServiceHelper.exists("src_payment", entryId))
                {
                    paymentObj = BusinessDataServiceHelper.loadSingle(entryId, "src_payment");
                    // The loaded object is cached in the context so later calls skip the query.
                    context.setPaymentObj(paymentObj);
                }
            }
        }
        // Returns null when no matching entry was found.
        return paymentObj != null ? paymentObj.getString("paystatus") : null;
    }

    /**
     * Description: 通过dataMap找出对应的多余金额分录id
     */
    default long getEntryIdByDataMap(FeeManageContext context)
    {
        // A positive entryid in the dataMap skips the search entirely.
        long entryId = PdsCommonUtils.object2Long(context.getDataMap().get("entryid"));
        if (entryId > 0)
        {
            return entryId;
        }
        // 获取项目id
        long projectId = PdsCommonUtils.object2Long(context.getDataMap().get("projectid"));
        // Without a project id nothing can be searched, so 0 signals no entry.
        if (projectId == 0)
        {
            return 0;
        }
        // The project id is stored before the config lookup, which receives this context.
        context.setProjectId(projectId);
        FeeManageConfig configHandler = new FeeManageConfig();
        Map<String, Object> feeMap = configHandler.getFeeManageConfig(context);
        if (null == feeMap)
        {
            return 0;
        }
        QFilter qfilters = new QFilter("project", "=", projectId);
        // 费用方式
        if ("C020703".equals(PdsCommonUtils.object2String(feeMap.get("feeway"), "C020702")))
        {
            long packageId = PdsCommonUtils.object2Long(context.getDataMap().get("packageid"));
            qfilters.and("package", "=", packageId);
        }
        // 多余金账单类型
        String surplusType = PdsCommonUtils.object2String(context.getDataMap().get("surplustype"), "1");
        qfilters.and("surplustype", "=", surplusType);
        long supplierId = PdsCommonUtils.object2Long(context.getDataMap().get("supplierid"));
        qfilters.and("supplier", "=", supplierId);
        StringBuilder sb = new StringBuilder();
        // The filter text is appended to the context message after any earlier message and a
        // newline, keeping a record of the search conditions.
        if (!StringUtils.isBlank(context.getMessage()))
        {
            sb.append(context.getMessage()).append("\n");
        }
        sb.append(qfilters.toString());
        context.setMessage(sb.toString());
        // Only the id is selected; no match returns 0.
        DynamicObject paymentObj = QueryServiceHelper.queryOne("src_payment", "id", qfilters.toArray());
        if (null == paymentObj)
        {
            return 0;
        }
        return paymentObj.getLong("id");
    }
}
