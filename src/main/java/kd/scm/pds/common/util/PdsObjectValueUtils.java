/*
 * Decides whether two field values are equal. isEqualObject routes each pair, by field type name
 * and by runtime class, to a type-specific comparer. All comparers except the two string ones
 * share the same null rule: two nulls are equal, and one null against a value is not. All methods
 * are static and keep no state.
 */
package kd.scm.pds.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.constant.FieldTypeConstant;

/**
 * 功能描述：单据值判断
 */
public class PdsObjectValueUtils {

	/**
	 * 判断是否为相同的多选的基础资料
	 */
	public static boolean isEqualCollection(Object obj1, Object obj2) {
		// 判断值是否相等:一方为空另一方不为空或者两方都不为空
		if (null == obj1 && null == obj2) {
			return true;
		}
		if ((null == obj1 && null != obj2) || (null != obj1 && null == obj2)) {
			return false;
		}

		DynamicObjectCollection rows1 = PdsCommonUtils.object2DynamicObjectCollection(obj1);
		DynamicObjectCollection rows2 = PdsCommonUtils.object2DynamicObjectCollection(obj2);

		if (rows1.size() != rows2.size()) {
			return false;
		}

		Set<Long> set1 = PdsCommonUtils.getMultiBaseDataIdSet(rows1);
		Set<Long> set2 = PdsCommonUtils.getMultiBaseDataIdSet(rows2);

		// Row counts already match, so this passes only when every id of the first set is also in
		// the second. For example, {1,2} against {2,1} gives an intersection of 2 and passes,
		// while {1,2} against {1,3} gives 1 and fails.
		if (PdsCommonUtils.getIntersectSet(set1, set2).size() != set1.size()) {
			return false;
		}
		return true;
	}

	/**
	 * 判断是否为相同的单选的基础资料
	 */
	public static boolean isEqualBaseData(Object obj1, Object obj2) {

		// 判断值是否相等
		if (null == obj1 && null == obj2) {
			return true;
		}
		if ((null == obj1 && null != obj2) || (null != obj1 && null == obj2)) {
			return false;
		}

		// Both values are converted to DynamicObject and compared by the primary key that
		// SrmCommonUtil returns.
		return SrmCommonUtil.getPkValue(PdsCommonUtils.object2DynamicObject(obj1)) ==
				SrmCommonUtil.getPkValue(PdsCommonUtils.object2DynamicObject(obj2));
	}

	/**
	 * 判断是否为相同的的数字
	 */
	public static boolean isEqualNumber(Object obj1, Object obj2) {
		// 判断值是否相等
		if (null == obj1 && null == obj2) {
			return true;
		}
		if ((null == obj1 && null != obj2) || (null != obj1 && null == obj2))  {
			return false;
		}

		// Integer is chosen over Long when the operands are mixed. Anything else is compared as
		// BigDecimal with compareTo, which ignores scale, so 1.0 and 1.00 are equal.
		if ((obj1 instanceof Integer) || (obj2 instanceof Integer)) {
			return PdsCommonUtils.object2Integer(obj1) == PdsCommonUtils.object2Integer(obj2);
		} else if ((obj1 instanceof Long) || (obj2 instanceof Long)) {
			return PdsCommonUtils.object2Long(obj1) == PdsCommonUtils.object2Long(obj2);
		} else {
			return PdsCommonUtils.object2BigDecimal(obj1).compareTo(
					PdsCommonUtils.object2BigDecimal(obj2)) == 0;
		}
	}

	/**
	 * 判断是否为相同的的日期
	 */
	public static boolean isEqualDate(Object obj1, Object obj2) {
		// 判断值是否相等
		if (null == obj1 && null == obj2) {
			return true;
		}
		if (null == obj1 && null != obj2) {
			return false;
		}
		if (null != obj1 && null == obj2) {
			return false;
		}

		return PdsCommonUtils.object2Date(obj1).equals(PdsCommonUtils.object2Date(obj2));
	}

	/**
	 * 判断是否为相同的的文本
	 */
	public static boolean isEqualText(Object obj1, Object obj2) {

		// Both sides are converted to strings with an empty default before comparing, so there is
		// no separate null check here.
		return StringUtils.equals(PdsCommonUtils.object2String(obj1, ""),
				PdsCommonUtils.object2String(obj2, ""));
	}

	/**
	 * 判断是否为相同的的其他
	 */
	public static boolean isEqualOther(Object obj1, Object obj2) {

		// Same string comparison as isEqualText; isEqualObject uses it for field types that no
		// other branch matches.
		return StringUtils.equals(PdsCommonUtils.object2String(obj1, ""),
				PdsCommonUtils.object2String(obj2, ""));
	}

	/**
	 * 判断两个值是否相等
	 */
	public static boolean isEqualObject(Object obj1, Object obj2, String proType) {
		// 判断值是否相等:一方为空另一方不为空或者两方都不为空
		if (null == obj1 && null == obj2) {
			return true;
		}
		if ((null == obj1 && null != obj2) || (null != obj1 && null == obj2)) {
			return false;
		}

		// Collections are tested before single base data, so a DynamicObjectCollection on either
		// side is compared by ids even when proType names a single base-data type.
		if (FieldTypeConstant.getMulBasedataType().contains(proType)
				|| FieldTypeConstant.getAttachType().contains(proType)
				|| (obj1 instanceof DynamicObjectCollection)
				|| (obj2 instanceof DynamicObjectCollection)) {
			return isEqualCollection(obj1, obj2);
		}

		if (FieldTypeConstant.getBasedataType().contains(proType)
				|| (obj1 instanceof DynamicObject)
				|| (obj2 instanceof DynamicObject)) {
			return isEqualBaseData(obj1, obj2);
		}

		// The number, date and text comparers are chosen only by proType; when no type name
		// matches, the values fall through to isEqualOther.
		if (FieldTypeConstant.getNumberType().contains(proType)) {
			return isEqualNumber(obj1, obj2);
		}

		if (FieldTypeConstant.getDateType().contains(proType)) {
			return isEqualDate(obj1, obj2);
		}

		if (FieldTypeConstant.getTextType().contains(proType)) {
			return isEqualText(obj1, obj2);
		}

		return isEqualOther(obj1, obj2);
	}

}
