/*
 * Finds the template configured for a business object in a sourcing-type flow configuration
 * (pds_flowconfig). getPlainNode flattens the configuration's node rows and their sub-rows into
 * one list, and getTemplateBySrcType scans that list for the first row whose business-object key
 * matches.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SrcTypeUtil {

	/**
	 * The id may be any object whose text parses as a long; non-numeric text throws
	 * NumberFormatException.
	 */
	public static DynamicObject getSrcTypeObjById(Object srcTypeId) {
		return BusinessDataServiceHelper.loadSingle(Long.parseLong(srcTypeId.toString()), "pds_flowconfig");
	}

	public static DynamicObject getTemplateBySrcType(Object srcTypeId, String entityKey) {

		DynamicObject srcType = getSrcTypeObjById(srcTypeId);

		// A configuration that cannot be loaded raises a business exception instead of returning
		// null.
		if (null == srcType) {
			throw new KDBizException(ResManager.loadKDString("寻源方式为空。", "SrcTypeUtil_0", "scm-src-common", new Object[0]));
		}

		DynamicObject first = null;
		List<DynamicObject> palainNodeList = getPlainNode(srcType);
		int entryNodeSize = palainNodeList.size();
		String bizObject = null;

		// Each parent row comes before its own sub-rows, so a matching node row wins over its
		// sub-rows. With no match the method returns null.
		for (int i = 0; i < entryNodeSize; i++) {

			DynamicObject entryNodeCol = palainNodeList.get(i);

			// 如果是子分录节点
			if ((Object) entryNodeCol.getDynamicObjectType() instanceof SubEntryType) {

				bizObject = entryNodeCol.getString("subbizobject");

				if (bizObject.equals(entityKey)) {
					return entryNodeCol.getDynamicObject("subtemplate");
				}

			} else {

				bizObject = entryNodeCol.getString("bizobject");

				if (bizObject.equals(entityKey)) {
					return entryNodeCol.getDynamicObject("template");
				}

			}
		}

		return first;
	}

	/**
	 * Flattens depth-first: each entrynode row is followed by all rows of its subentrynode
	 * collection.
	 */
	private static List<DynamicObject> getPlainNode(DynamicObject srcType) {

		List<DynamicObject> plainNodeList = new ArrayList<>(16);

		DynamicObjectCollection entryNodeCols = srcType.getDynamicObjectCollection("entrynode");
		int entryNodeSize = entryNodeCols.size();

		for (int i = 0; i < entryNodeSize; i++) {

			DynamicObject entryNodeCol = entryNodeCols.get(i);
			plainNodeList.add(entryNodeCol);

			DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("subentrynode");
			int subEntrySize = subEntryCols.size();

			for (int j = 0; j < subEntrySize; j++) {

				plainNodeList.add(subEntryCols.get(j));

			}

		}

		return plainNodeList;

	}

}
