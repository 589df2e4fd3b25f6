/*
 * Rounds prices and amounts to a currency's precision and looks up an organisation's base
 * currency. The two convert entry points first check a caller-supplied precision map keyed by
 * currency id and type. On a miss they fall through to convertMoneyByCurr, which queries
 * bd_currency, rounds, and stores the precision back in the map, so reusing one map across calls
 * avoids repeated queries. getBaseCurrIdByOrg builds on getRateTableIdAndBaseCurrIdByOrg, which
 * resolves the organisation's company and then that company's base accounting info.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class SrcCurrencyUtil {
   

    /**
	 * 跟据组织id获取财务组织本位币和成本财务组织的汇率表
	 * 
	 * @param orgId 组织id
	 * @return 汇率表id
	 */
	public static Map<String, Long> getRateTableIdAndBaseCurrIdByOrg(long orgId) {
		// Returns null when no company is found for the organisation or the company has no
		// accounting info, so callers never receive an empty map.
		Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
		if(companyMap == null || companyMap.size()==0){
			return null;
		}
		Map<String, Long> baseAccountingInfo = BaseDataServiceHelper.getBaseAccountingInfo((Long)companyMap.get("id"));
		if(baseAccountingInfo == null || baseAccountingInfo.size()==0){
			return null;
		}
		return baseAccountingInfo;
	}
	
	/**
	 * 根据币别金额精度转换金额
	 * @param money   金额
	 * @param currId  币别id
	 * @param precisionMap 币别id_类型->精度
	 * @return 转换后的金额
	 * @throws KDBizException
	 */
	public static BigDecimal convertAmountMoneyByCurr(BigDecimal money,String currId,Map<String, Integer> precisionMap)throws KDBizException{
		String amountKey=PdsCommonUtils.buildString(currId,"_","amount");
		// -1 marks a null map or a missing entry; any stored precision of 0 or more rounds at once
		// with HALF_UP, with no query.
		int precision= (null!=precisionMap&&null!=precisionMap.get(amountKey))?precisionMap.get(amountKey) :-1;
		if(precision>=0){
			return money.setScale(precision, BigDecimal.ROUND_HALF_UP);
		}
		IDataEntityProperty amountProp=new AmountProp();
		// The new AmountProp only serves to select the amount branch of convertMoneyByCurr.
		return convertMoneyByCurr(money,currId,amountProp,precisionMap);
	}
	/**
	 * 根据币别单价精度转换金额
	 * @param money   金额
	 * @param currId  币别id
	 * @param precisionMap 币别id_类型->精度
	 * @return 转换后的金额
	 * @throws KDBizException
	 */
	public static BigDecimal convertPriceMoneyByCurr(BigDecimal money,String currId,Map<String, Integer> precisionMap)throws KDBizException{
		String priceKey=PdsCommonUtils.buildString(currId,"_","price");
		 
		int precision= (null!=precisionMap&&null!=precisionMap.get(priceKey))?precisionMap.get(priceKey) :-1;
		if(precision>=0){
			return money.setScale(precision, BigDecimal.ROUND_HALF_UP);
		}
		IDataEntityProperty priceProp=new PriceProp();
		return convertMoneyByCurr(money,currId,priceProp,precisionMap);
	}
	/**
	 * 根据币别精度转换金额，并记录所用精度
	 * @param money   金额
	 * @param currId  币别id
	 * @param pro     属性类型（单价或金额）
	 * @param precisionMap 币别id_类型->精度
	 * @return 转换后的金额
	 * @throws KDBizException
	 */
	public static BigDecimal convertMoneyByCurr(BigDecimal money,String currId,IDataEntityProperty pro,Map<String, Integer> precisionMap)throws KDBizException{
		// currId must be a numeric id string, or Long.parseLong throws NumberFormatException.
		QFilter qFilter = new QFilter("id", "=", Long.parseLong(currId));
  		DynamicObject selectCurr = QueryServiceHelper.queryOne("bd_currency", "amtprecision,priceprecision", new QFilter[] { qFilter });

		// An unknown currency returns the money unrounded and caches nothing, so the next call for
		// it queries again.
		if (selectCurr == null) {
			return money;
		}
		
		// PriceProp is tested before AmountProp, and any other property type is rejected with
		// KDBizException. For example, with priceprecision 4 the value 3.14159 becomes 3.1416, and
		// 4 is stored under the price key.
		if(pro instanceof PriceProp){
			// 币别单价精度
			String priceKey=PdsCommonUtils.buildString(currId,"_","price");
			int pricePrecision = selectCurr.getInt("priceprecision");
			money = money.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);	
			if (precisionMap != null) {
				precisionMap.put(priceKey, pricePrecision);
			}
		}else if(pro instanceof AmountProp){
			String amountKey=PdsCommonUtils.buildString(currId,"_","amount");
			int amtPrecision = selectCurr.getInt("amtprecision");
			money = money.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);	
			if (precisionMap != null) {
				precisionMap.put(amountKey, amtPrecision);
			}
		}else{
			throw new KDBizException(ResManager.loadKDString("参数异常", "SrcCurrencyUtil_0", "scm-pds-common", new Object[0]));
		}
		
		return money;
	}
	
	/**
	 * 跟据组织主键，返回组织对应的本位币id
	 *
	 * @param orgId 组织id
	 * @return 本位币主键
	 */
	public static Object getBaseCurrIdByOrg(Object orgId) {
		// Returns the baseCurrencyID entry, or null when the organisation resolves to no company
		// or no accounting info.
		Map<String, Long> baseAccountingInfo = getRateTableIdAndBaseCurrIdByOrg(PdsCommonUtils.object2Long(orgId));
		if (baseAccountingInfo == null || baseAccountingInfo.isEmpty()) {
			return null;
		}
		return baseAccountingInfo.get("baseCurrencyID");
	}

}
