/*
 * Reads ids out of, and writes ids into, multi-select base-data fields, whose sub-rows hold the
 * referenced record under "fbasedataid". The readers try three property paths in turn and return
 * an empty result rather than throw. The writers either push an id array through a form model's
 * setValue, optionally into one entry row, or build sub-rows directly on a DynamicObject.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.scm.common.util.SrmCommonUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * 多选基础资料工具
 */
@SdkPublic
public class MultiBasedataUtils {


    /**
     * The first path that yields any positive id wins. For example, if "fbasedataid.id" throws or
     * gives only zeros, "fbasedataid_id" is tried next. A missing field makes the outer catch
     * return an empty set.
     */
    public static Set<Long> getBasedataIdSet(DynamicObject billObj, String multiBasedataField) {
        try {
            DynamicObjectCollection rows = billObj.getDynamicObjectCollection(multiBasedataField);
            Set<Long> bdSet = getBasedataIdSet(rows, "fbasedataid.id");
            if (bdSet.size() > 0) return bdSet;
            bdSet = getBasedataIdSet(rows, "fbasedataid_id");
            if (bdSet.size() > 0) return bdSet;
            bdSet = getBasedataIdSet(rows, "fbasedataid");
            return bdSet;
        } catch (Exception e) {
            return new HashSet<>();
        }
    }
    
    private static Set<Long> getBasedataIdSet(DynamicObjectCollection rows, String key) {
        try {
            // Ids of 0 or less are dropped. Any exception while reading the key counts as no ids,
            // so the caller moves on to the next path.
            Set<Long> bdSet = rows.stream().filter(e -> e.getLong(key) > 0).map(e -> e.getLong(key)).collect(Collectors.toSet());
            return bdSet;
        } catch (Exception e) {
            return new HashSet<>();
        }
    }
    
    /**
     * Same fallback order as getBasedataIdSet, but this keeps row order and duplicate ids.
     */
    public static List<Long> getBasedataIdList(DynamicObject billObj, String multiBasedataField) {
        try {
            DynamicObjectCollection rows = billObj.getDynamicObjectCollection(multiBasedataField);
            List<Long> bdList = getBasedataIdList(rows, "fbasedataid.id");
            if (bdList.size() > 0) return bdList;
            bdList = getBasedataIdList(rows, "fbasedataid_id");
            if (bdList.size() > 0) return bdList;
            bdList = getBasedataIdList(rows, "fbasedataid");
            return bdList;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
    
    private static List<Long> getBasedataIdList(DynamicObjectCollection rows, String key) {
        try {
            List<Long> bdList = rows.stream().filter(e -> e.getLong(key) > 0).map(e -> e.getLong(key)).collect(Collectors.toList());
            return bdList;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
    
    /**
     * Each row is taken to be the referenced base-data object itself, so its own "id" is used. A
     * null or empty collection leaves the field untouched instead of clearing it.
     */
    public static void setMultiBasedataForModel(IDataModel model, DynamicObjectCollection rows, String multiFieldName) {
        if (null == rows || rows.size() == 0) return;
        Object[] basedataIds = new Object[rows.size()];
        int index = 0;
        for(DynamicObject row : rows) {
            basedataIds[index++] = row.get("id");
        }
        model.setValue(multiFieldName, basedataIds);
    }
    public static void setMultiBasedataForModel(IDataModel model, Set<Long> idSet, String multiFieldName) {
        setMultiBasedataForModel(model, idSet, multiFieldName, -1);
    }
    /**
     * A negative rowIndex, which the three-argument overload passes, sets the field without a row
     * index. Zero or more targets that entry row. The ids go in the set's iteration order.
     */
    public static void setMultiBasedataForModel(IDataModel model, Set<Long> idSet, String multiFieldName, int rowIndex) {
    	if (null == idSet || idSet.size() == 0) return;
    	Object[] basedataIds = new Object[idSet.size()];
    	int index = 0;
    	for(long id : idSet) {
    		basedataIds[index++] = id;
    	}
    	if (rowIndex >= 0) {
    	    model.setValue(multiFieldName, basedataIds, rowIndex);
    	} else {
    	    model.setValue(multiFieldName, basedataIds);
    	}
    }

    /**
     * Unwraps each sub-row to its referenced object, so the row-index overload below can read "id"
     * from it.
     */
    public static void setMultiBasedataForModel(IDataModel model, DynamicObject obj, String multiFieldName, int rowIndex) {
		DynamicObjectCollection attachRows = obj.getDynamicObjectCollection(multiFieldName);
		if (null == attachRows || attachRows.size() == 0) return;
		DynamicObjectCollection newAttachRows = new DynamicObjectCollection();
		for(DynamicObject attachRow : attachRows) {
            newAttachRows.add(attachRow.getDynamicObject("fbasedataid"));
		}
        setMultiBasedataForModel(model, newAttachRows, multiFieldName, rowIndex);
    }
    
    public static void setMultiBasedataForModel(IDataModel model, DynamicObjectCollection rows, String multiFieldName, int rowIndex) {
        if (null == rows || rows.size() == 0) return;
        Object[] basedataIds = new Object[rows.size()];
        int index = 0;
        for(DynamicObject row : rows) {
            basedataIds[index++] = row.get("id");
        }
        model.setValue(multiFieldName, basedataIds, rowIndex);
    }
    
    /**
     * Appends to the existing collection without clearing it, and skips rows with no reference. A
     * DynamicObject reference is reduced to its primary key, and other values are stored as they
     * are. fieldName must name a multi-base-data property of a main entity, or the casts fail.
     */
    public static void setMultiBasedataForObject(DynamicObject obj, DynamicObjectCollection rows, String fieldName) {
        DynamicObjectCollection newCols = obj.getDynamicObjectCollection(fieldName);
    	MainEntityType mainType = (MainEntityType)obj.getDataEntityType();
    	MulBasedataProp mulBasedataProp = (MulBasedataProp) mainType.findProperty(fieldName);  
    	DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
    	Object bdObj = null;
    	for(DynamicObject row : rows) {
    	    bdObj = row.get("fbasedataid");
    	    if (bdObj == null) continue;
            DynamicObject cl = new DynamicObject(subEntityType);
            if (bdObj instanceof DynamicObject) {
                cl.set("fbasedataid", SrmCommonUtil.getPkValue((DynamicObject) bdObj));
            } else {
                cl.set("fbasedataid", bdObj);
            }
            newCols.add(cl);
    	}
    }

    /**
     * Adds only ids that are not already present and leaves existing rows in place. It removes
     * those present ids from the caller's own set: passing {1,2,3} with 2 present leaves the
     * caller holding {1,3}.
     */
    public static void setMultiBasedataForEntryRow(DynamicObject currentRow, Set<Long> baseDataIdSet, String multiFieldName) {
        DynamicObjectCollection multiBaseDatas = currentRow.getDynamicObjectCollection(multiFieldName);
        Set<Long> currentIdSet = multiBaseDatas.stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toSet());
        baseDataIdSet.removeAll(currentIdSet);
        for(long baseDataId : baseDataIdSet) {
        	DynamicObject newBaseData = multiBaseDatas.addNew();
        	newBaseData.set("fbasedataid", baseDataId);
        }
    }
    
    /**
     * Each id becomes one new row whose reference is set through its "_id" column rather than as a
     * loaded object.
     */
    public static void setMultiBasedataForBillObj(DynamicObject billObj, Set<Long> baseDataIdSet, String multiFieldName) {
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection(multiFieldName);
        rows.removeAll(rows);
        for(long baseDataId : baseDataIdSet) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid_id", baseDataId);
        }
    }
    
    /**
     * Wraps the single id in a one-element set and delegates to the set-based overload.
     */
    public static void setMultiBasedataForBillObj(DynamicObject billObj, long baseDataId, String multiFieldName) {
        Set<Long> baseDataIdSet = new HashSet<>(1);
        baseDataIdSet.add(baseDataId);
        setMultiBasedataForBillObj(billObj, baseDataIdSet, multiFieldName);
    }
    
    public static List<DynamicObject> getMultiBasedataObjs(DynamicObjectCollection rows) {
        if (null == rows || rows.size() == 0) return Collections.emptyList();
        // distinct drops references that are equal by equals. Null references are kept as a single
        // entry.
        return rows.stream().map(row -> row.getDynamicObject("fbasedataid")).distinct().collect(Collectors.toList());
    }
    
	public static Object[] getMultiBaseDataIds(DynamicObjectCollection rows, String fieldName) {
		// Unlike the other readers, this returns null rather than an empty result when there are
		// no rows. Ids of 0 are kept, unlike in getBasedataIdList.
		if (null == rows || rows.size() == 0) return null;
		Object[] basedataIds = new Object[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			basedataIds[i] = rows.get(i).getLong(fieldName);
		}
		return basedataIds;
	}
    
}
