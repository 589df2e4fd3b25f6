/*
 * Reads selected bill ids from the "billlistap" list control of a form view: the current row, all
 * selected primary keys or all selected entry keys. It can also map one selected bill to a long
 * field, such as its project id, through one extra query.
 */
package kd.scm.pds.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 单据列表多选或单选工具类
 */
@SdkPublic
public class ListSelectUtils {
	
	/**
	 * Uses the current selected row if there is one. Otherwise it falls back to the first row of
	 * the whole current list, and returns 0 only when the list has no rows, so callers treat 0 as
	 * nothing to act on.
	 */
	public static long selectOne(IFormView currView) {
        BillList list = (BillList) currView.getControl("billlistap");
        Object billId = (Object) list.getCurrentSelectedRowInfo();
        if (billId != null) {
            return PdsCommonUtils.object2Long(((ListSelectedRow)billId).getPrimaryKeyValue());
        }
        ListSelectedRowCollection billList = list.getCurrentListAllRowCollection();
        if (billList != null && billList.size() > 0) {
            return PdsCommonUtils.object2Long(billList.get(0).getPrimaryKeyValue());
        }
        return 0;
	}
	
    /**
     * Returns 0 both when nothing is selected and when the selected id has no row in entityName,
     * so callers cannot tell these cases apart.
     */
    public static long selectOne(IFormView currView, String entityName, String fieldName) {
        long billId = selectOne(currView);
        if (billId == 0) {
            return 0;
        }
        DynamicObject billObj = QueryServiceHelper.queryOne(entityName, fieldName, new QFilter[] {new QFilter("id", "=", billId)});
        if (billObj != null) {
            return billObj.getLong(fieldName);
        }
        return 0;
    }

    /**
     * Both F7 helpers read the selected row's "project.id" from their own list entity.
     */
    public static long selectOneFromScorerF7(IFormView currView) {
        return selectOne(currView, "src_scoretask_scorerf7", "project.id");
    }
    
    public static long selectOneFromPurlistF7(IFormView currView) {
    	return selectOne(currView, "src_purlistf7", "project.id");
    }
    
    public static Set<Long> getListSelectPrimaryKeys(IFormView view) {
    	BillList list = (BillList) view.getControl("billlistap");
    	Object[] selectedRows = list.getSelectedRows().getPrimaryKeyValues();
    	// A null or empty selection gives an immutable empty set. Otherwise the keys are converted
    	// to long and collected into a set, so duplicates collapse.
    	if (selectedRows == null || selectedRows.length == 0) return Collections.emptySet();
    	return Arrays.asList(selectedRows).stream().map(row -> PdsCommonUtils.object2Long(row)).collect(Collectors.toSet());
    }
    
    public static Set<Long> getListSelectEntryPrimaryKeys(IFormView view) {
    	BillList list = (BillList) view.getControl("billlistap");
    	// Same flow as getListSelectPrimaryKeys, but returns the entry-row keys of the selection
    	// instead of the bill keys.
    	Object[] selectedRows = list.getSelectedRows().getEntryPrimaryKeyValues();
    	if (selectedRows == null || selectedRows.length == 0) return Collections.emptySet();
    	return Arrays.asList(selectedRows).stream().map(row -> PdsCommonUtils.object2Long(row)).collect(Collectors.toSet());
    }
    
    public static String getEntityName(IFormView view) {
    	BillList list = (BillList) view.getControl("billlistap");
    	return list.getEntityType().getName();
    }

}
