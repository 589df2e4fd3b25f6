/*
 * Sets up the surplus-fund bill's form, list and detail grid, and opens the payment handling page.
 * Which of org, feeitem and source are shown or required depends on the field set from
 * PdsParameterUtils.getSurplusFieldSet(). createSurplusEntryEntity reloads the bill's src_payment
 * rows that have a non-zero used or transferred surplus. It then rebuilds the "entryentity" grid
 * from them, folding remark and opinion texts into one remark cell. openPaymentHandlePage copies
 * the context's payment object into a parameter map, adds attachment ids through getAttachIds and
 * opens src_paymenthandle modally, so the context's view and payment object must be set before
 * these calls.
 */
package kd.scm.pds.common.feemanage;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.PdsParameterUtils;

/**
 * Description: 多余金编辑Helper
 */
public class SurplusEditHelper implements ISurplusEditHelper
{

    /**
     * Shared static logger, used only to record properties that could not be written into the
     * grid.
     */
    private static Log log = LogFactory.getLog(SurplusEditHelper.class);

    /**
     * Each of the three fields is hidden and made optional when its name is absent from the
     * configured set, otherwise made mandatory; the casts assume the controls are BasedataEdit.
     */
    @Override
    public void setSurplusFieldVisibleEdit(FeeManageContext context)
    {
        Set<String> fieldNameSet = PdsParameterUtils.getSurplusFieldSet();
        // 组织字段处理
        if (!fieldNameSet.contains("org"))
        {
            // The control is made optional together with being hidden, so a field the user cannot
            // see is never required.
            context.getView().setVisible(Boolean.FALSE, "org");
            ((BasedataEdit)context.getView().getControl("org")).setMustInput(false);
        }
        else
        {
            ((BasedataEdit)context.getView().getControl("org")).setMustInput(true);
            // When org is configured, createorg is hidden and made optional instead, so only one
            // of the two organisation fields is shown and required.
            context.getView().setVisible(Boolean.FALSE, "createorg");
            ((BasedataEdit)context.getView().getControl("createorg")).setMustInput(false);
        }
        // 费用项目字段处理
        if (!fieldNameSet.contains("feeitem"))
        {
            context.getView().setVisible(Boolean.FALSE, "feeitem");
            ((BasedataEdit)context.getView().getControl("feeitem")).setMustInput(false);
        }
        else
        {
            ((BasedataEdit)context.getView().getControl("feeitem")).setMustInput(true);
        }
        // 来源字段处理
        if (!fieldNameSet.contains("source"))
        {
            context.getView().setVisible(Boolean.FALSE, "source");
            ((BasedataEdit)context.getView().getControl("source")).setMustInput(false);
        }
        else
        {
            ((BasedataEdit)context.getView().getControl("source")).setMustInput(true);
        }
    }

    /**
     * Runs before list columns are built; a column is matched by the text before the first dot of
     * its toString(), e.g. "feeitem.name" gives key "feeitem".
     */
    @Override
    public void setSurplusFieldVisibleList(BeforeCreateListColumnsArgs args)
    {
        Set<String> fieldNameSet = PdsParameterUtils.getSurplusFieldSet();
        List<IListColumn> columnList = args.getListColumns();
        // An explicit iterator is used because columns are removed during the walk; removing
        // through the list itself could fail with ConcurrentModificationException on the next
        // next() call.
        Iterator<IListColumn> it = columnList.iterator();
        while (it.hasNext())
        {
            String column = it.next().toString();
            String[] fields = column.split("\\.");
            String key = fields[0];
            switch (key)
            {
                // 组织字段处理
                case "org":
                    // Org columns stay in the list whether or not org is configured; neither
                    // branch removes them.
                    if (!fieldNameSet.contains("org"))
                    {
                        // 组织列保留
                    }
                    break;
                // 费用项目字段处理
                case "feeitem":
                    if (!fieldNameSet.contains("feeitem"))
                    {
                        it.remove();
                    }
                    break;
                // 来源字段处理
                case "source":
                    if (!fieldNameSet.contains("source"))
                    {
                        it.remove();
                    }
                    break;
                // Any other column, including one without a dot, is left untouched.
                default:
                    break;
            }
        }
    }

    @Override
    public void createSurplusEntryEntity(FeeManageContext context)
    {
        // The current bill's primary key links its src_payment rows through their surplusid field.
        long surplusId = SrmCommonUtil.getPkValue(context.getView().getModel().getDataEntity());
        // The or() is applied to the inner filter, so the condition reads surplusid = id AND
        // (usesurplus != 0 OR transferamount != 0).
        QFilter qfilters =
            new QFilter("surplusid", "=", surplusId)
                .and(new QFilter("usesurplus", "!=", BigDecimal.ZERO).or("transferamount", "!=", BigDecimal.ZERO));
        // 用多余金额=0 并且 结转多余金额=0的记录过滤掉，不显示在多余金单据的明细上
        // 加上过滤条件(使用多余金或者结转多余金 != 0)
        String selectFields =
            "project,package,feeamount,presurplusamount,usesurplus,"
                + "usedate,payamount,transferamount,transferdate,surplusamount,remark,remark,"
                + "confirmopinion,rejectopinion,returnopinion,transferopinion,carryoveropinion";
        // Ordering by id fixes the order of rows in the rebuilt grid.
        DynamicObject[] rows = BusinessDataServiceHelper.load("src_payment", selectFields, qfilters.toArray(), "id");
        // Returning before the delete means that with no matching rows the grid keeps its current
        // rows.
        if (null == rows || rows.length == 0)
        {
            return;
        }
        // The property list of the first row is reused for every row, as all rows come from the
        // same select.
        List<String> propertys = DynamicObjectUtil.getDynamicAllProperties(rows[0]);

        // Properties in this set are not copied to their own grid columns but joined into the
        // single remark cell.
        Set<String> specialSet = new HashSet<>();
        specialSet.add("remark");
        specialSet.add("confirmopinion");// 费用确认意见
        specialSet.add("rejectopinion");// 费用驳回意见
        specialSet.add("returnopinion");// 费用退回意见
        specialSet.add("transferopinion");// 多余金移交意见
        specialSet.add("carryoveropinion");// 多余金结转意见

        AbstractFormDataModel model = (AbstractFormDataModel)context.getView().getModel();
        // Existing rows are cleared so the batch create at the end does not add duplicates.
        model.deleteEntryData("entryentity");
        // Values are collected by column name and row index, and all rows are then created in one
        // call.
        TableValueSetter ts = new TableValueSetter(new String[] {});
        int index = 0;
        for (DynamicObject row : rows)
        {
            StringBuilder sb = new StringBuilder();
            for (String property : propertys)
            {
                Object obj = row.get(property);
                try
                {
                    if (specialSet.contains(property))
                    {
                        if (!StringUtils.isBlank(obj))
                        {
                            // Non-blank texts are joined in property order with a trailing ';'
                            // each, e.g. remark "a" and confirmopinion "b" give "a;b;".
                            sb = sb.append(obj).append(';');
                        }
                    }
                    else if (obj instanceof DynamicObject)
                    {
                        // Base data references are written as their primary key values.
                        ts.set(property, ((DynamicObject)obj).getPkValue(), index);
                    }
                    else if ("surplusamount".equals(property))
                    {
                        // The surplusamount value goes into the grid column "cursurplusamount".
                        ts.set("cur" + property, obj, index);
                    }
                    else
                    {
                        ts.set(property, obj, index);
                    }
                }
                catch (Exception e)
                {
                    // A failing set is logged at debug and skipped, so the row's remaining
                    // properties are still copied.
                    log.debug("field not found: " + property, e);
                }
            }
            // The remark cell gets the joined text, an empty string when every special field was
            // blank.
            ts.set("remark", sb.toString(), index);
            // entryid holds the source src_payment row's key, linking each grid row back to its
            // payment entry.
            ts.set("entryid", row.getPkValue(), index);
            index++;
        }
        model.batchCreateNewEntryRow("entryentity", ts);
    }

    /**
     * Requires context.getPaymentObj() to be non-null; every map value is read from it.
     */
    @Override
    public void openPaymentHandlePage(FeeManageContext context)
    {
        Map<String, Object> paramMap = new HashMap<String, Object>(16);
        paramMap.put("entryid", context.getPaymentObj().getPkValue());// 多余金额分录id
        paramMap.put("opkey", context.getOpkey());
        paramMap.put("feeway", context.getPaymentObj().get("feeway"));
        paramMap.put("amount", context.getPaymentObj().get("amount"));
        paramMap.put("payamount", context.getPaymentObj().get("payamount"));
        paramMap.put("paydate", context.getPaymentObj().get("paydate"));
        paramMap.put("suppliertype", context.getPaymentObj().get("suppliertype"));
        // Supplier and currency are passed as ids through the "supplier.id" and "currency.id"
        // paths.
        paramMap.put("supplier", context.getPaymentObj().get("supplier.id"));
        paramMap.put("currency", context.getPaymentObj().get("currency.id"));
        paramMap.put("entryid", context.getPaymentObj().get("id"));
        paramMap.put("usesurplus", context.getPaymentObj().get("usesurplus"));
        paramMap.put("feeamount", context.getPaymentObj().get("feeamount"));
        // Both voucher keys always end up in the map, holding either an id list or null.
        getAttachIds(context, paramMap, "voucher");
        getAttachIds(context, paramMap, "voucher2");
        context.getView().showForm(
            BillFormUtil.assembleShowDynamicFormParam("src_paymenthandle", paramMap, null, ShowType.Modal));
    }

    /**
     * Each element of the multi base data collection yields its attachment id from
     * "fbasedataid.id". A null or empty collection puts null under attachField, so the key is
     * always present.
     */
    public void getAttachIds(FeeManageContext context, Map<String, Object> paramMap, String attachField)
    {
        DynamicObjectCollection rows = context.getPaymentObj().getDynamicObjectCollection(attachField);
        if (null != rows && rows.size() > 0)
        {
            List<Long> attachIds = rows.stream().map(row -> row.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
            paramMap.put(attachField, attachIds);
        }
        else
        {
            paramMap.put(attachField, null);
        }
    }
}
