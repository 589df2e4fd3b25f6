/*
 * Recalculates the price, tax, amount and total fields of the current row of a sourcing entry
 * grid, building on CalImpl with a tax-type switch, a per-unit divisor (price_uom) and
 * currency-based rounding. Each entry point reads the head tax type to choose whether tax price or
 * net price drives the row. It then calls the per-field calculators in sequence, each reading what
 * an earlier step wrote, and finishes with calSum to refresh the header totals. Amounts are
 * rounded to the row currency's precision, and prices to getPricePrecision, which here is a fixed
 * 10.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.util.cal.CalImpl;
import kd.scm.common.util.cal.CalculateUtils;

public class SrcCalImpl extends CalImpl {
	private static final String PRICE_UOM = "price_uom";
	/**
	 * 行价税合计变化
	 * @param datamodel 实体数据对象
	 * @param entryKey 单据体标识
	 */
	public void calByEntryTaxAmountChange(IDataModel datamodel,String entryKey) {
		// Runs the row calculators in sequence starting from the edited tax amount; calSum runs
		// last so the header totals see the finished row values.
		this.calEntryTaxPriceByTaxAmount(datamodel, entryKey);
		this.calEntryPriceByTaxPrice(datamodel, entryKey);
		this.calEntryDiscountRate(datamodel, entryKey);
		this.calEntryDiscountAmount(datamodel, entryKey);
		this.calEntryTax(datamodel, entryKey);
		this.calEntryAmount(datamodel, entryKey);
		this.calEntryActualPrice(datamodel, entryKey);
		this.calEntryActualTaxPrice(datamodel, entryKey);

		this.calSum(datamodel, entryKey);
	}
	/**
	 * 分录属性变化
	 */
	@Override
	public void proChanged(IDataModel datamodel,String entryKey,String propertyName){
		
		if(!this.getDISCOUNTAMOUNT().equals(propertyName)){
			
		}else if(this.getDISCOUNTRATE().equals(propertyName)){

		}
		// The inherited handling runs first, and the branches below only add a recalculation for
		// the unit divisor and currency fields.
		super.proChanged(datamodel, entryKey, propertyName);
		if(PRICE_UOM.equals(propertyName)) {
			// needChange is switched off around the recalculation and back on after it, the same
			// way as in the currency branch below.
			this.needChange(false);
			this.calByEntryQtyChange(datamodel, entryKey);
			this.needChange(true);			
		}else if("currency".equals(propertyName)){
			this.needChange(false);
			this.setPricePrecisionByCurrcy(datamodel, entryKey);
			this.needChange(true);
		}

	}

	/**
	 * Re-rounds the driving price of the current row to the price scale with HALF_UP and writes it
	 * back: tax price for tax-inclusive types, net price otherwise. Amounts are recalculated here
	 * as on a quantity change only when rounding leaves the value equal. For example,
	 * 12.3456789012 at scale 10 is unchanged and triggers the recalculation, while 1.23456789015
	 * becomes 1.2345678902 and does not.
	 */
	public void setPricePrecisionByCurrcy(IDataModel datamodel,String entryKey) {
		String taxtype = this.getHeadStringValue(datamodel, this.getTAXTYPE());
		int index = datamodel.getEntryCurrentRowIndex(entryKey);
		boolean containTax = this.isContainTax(taxtype);
		boolean isPriceChanged = false;
		BigDecimal oldPrice = BigDecimal.ZERO;
		if(containTax){
			BigDecimal taxPrice = this.getEntryBigDecimalValue(datamodel, index, this.getTAXPRICE());
			oldPrice = taxPrice;
			taxPrice = taxPrice.setScale(this.getPricePrecision(datamodel,entryKey),RoundingMode.HALF_UP);
			// compareTo is used rather than equals, so a change of scale alone, such as 5.5 to
			// 5.5000000000, is not counted as a price change.
			if(oldPrice.compareTo(taxPrice) != 0){
				isPriceChanged = true;
			}
			datamodel.setValue(this.getTAXPRICE(), taxPrice, index);
		}else{
			BigDecimal price = this.getEntryBigDecimalValue(datamodel, index, this.getPRICE());
			oldPrice = price;
			price = price.setScale(this.getPricePrecision(datamodel,entryKey),RoundingMode.HALF_UP);
			if(oldPrice.compareTo(price)!=0){
				isPriceChanged = true;
			}
			datamodel.setValue(this.getPRICE(),price , index);

		}
		if(!isPriceChanged){
			this.calByEntryQtyChange(datamodel, entryKey);
		}	
	}
	
	/**
	 * 数量变化时重算金额及合计
	 */
	public void calByEntryQtyChange(IDataModel datamodel, String entryKey) {
		// Tax-inclusive types compute the tax amount from quantity and tax price before tax and
		// net amount, and calEntryAmount then derives the net amount from tax amount and tax.
		// Tax-exclusive types compute the net amount from quantity and price first and the tax
		// amount last, from amount and tax.
		String taxtype = this.getHeadStringValue(datamodel, this.getTAXTYPE());
		boolean containTax = this.isContainTax(taxtype);
		if(containTax){
			this.calEntryDiscountAmount(datamodel, entryKey);
			this.calEntryTaxAmount(datamodel, entryKey);
			this.calEntryTax(datamodel, entryKey);
			this.calEntryAmount(datamodel, entryKey);
		}else{
			this.calEntryDiscountAmount(datamodel, entryKey);
			this.calEntryAmount(datamodel, entryKey);
			this.calEntryTax(datamodel, entryKey);
			this.calEntryTaxAmount(datamodel, entryKey);
		}
		this.calSum(datamodel, entryKey);
	}
	 
	/**
	 * 根据金额计算单价
	 * @param datamodel
	 */
	public void calEntryPriceByAmount(IDataModel datamodel,String entryKey){
		// Derives the net unit price from the row amount, quantity and discount rate through
		// CalculateUtils at the price scale. It then rounds again with HALF_UP before writing the
		// price to the row.
		int index = datamodel.getEntryCurrentRowIndex(entryKey);
		BigDecimal amount = this.getEntryBigDecimalValue(datamodel, index, this.getAMOUNT());
		BigDecimal discountRate = this.getEntryBigDecimalValue(datamodel, index, this.getDISCOUNTRATE());
		BigDecimal qty = this.getEntryBigDecimalValue(datamodel, index, this.getQTY());
		BigDecimal price = BigDecimal.ZERO;
	
		int scale = this.getPricePrecision(datamodel, entryKey);
		price = CalculateUtils.calPrice(amount, qty, discountRate, scale);
		price = price.setScale(scale, BigDecimal.ROUND_HALF_UP);
		datamodel.setValue(getPRICE(),price, index);
	}
	/**
	 * 计算价税合计
	 * @param datamodel
	 */
	public void calEntryTaxAmount(IDataModel datamodel,String entryKey) {

		String taxtype = this.getHeadStringValue(datamodel, this.getTAXTYPE());

		boolean containTax = this.isContainTax(taxtype);
		int index = datamodel.getEntryCurrentRowIndex(entryKey);

		BigDecimal taxAmount = BigDecimal.ZERO;
		int scale = this.getAmtPrecision(datamodel, entryKey);
		// Tax-inclusive rows build the tax amount from quantity, tax price and discount rate.
		// Tax-exclusive rows take it from the amount and tax already on the row, so those must be
		// current.
		if(containTax){
			BigDecimal qty = this.getEntryBigDecimalValue(datamodel, index, this.getQTY());
			BigDecimal taxPrice= this.getEntryBigDecimalValue(datamodel, index, this.getTAXPRICE());
			BigDecimal discountRate = this.getEntryBigDecimalValue(datamodel, index, this.getDISCOUNTRATE());
			taxAmount = CalculateUtils.calTaxAmountByDiscountPercent(qty,taxPrice, discountRate, scale);
			Object price_uomObj = this.getEntryObject(datamodel, index, PRICE_UOM);
			// price_uom is read as a plain object and parsed through its string form; null counts
			// as zero, and a non-numeric value makes the BigDecimal constructor throw
			// NumberFormatException.
			BigDecimal price_uom = null == price_uomObj?BigDecimal.ZERO:new BigDecimal(String.valueOf(price_uomObj));
			// Only a positive divisor applies, so zero or a negative value leaves the figure
			// undivided; for example, a computed 500 with price_uom 10 and an amount scale of 2
			// becomes 50.00.
			if(price_uom.compareTo(BigDecimal.ZERO)>0) {
				taxAmount = taxAmount.divide(price_uom, scale, BigDecimal.ROUND_HALF_UP);	
			}
		}else{
			BigDecimal amount = this.getEntryBigDecimalValue(datamodel, index, this.getAMOUNT());
			BigDecimal tax = this.getEntryBigDecimalValue(datamodel, index, this.getTAX());
			taxAmount = CalculateUtils.calTaxAmount(amount, tax, scale);
		}
		datamodel.setValue(this.getTAXAMOUNT(),taxAmount, index);

	}
	/**
	 * 计算不含税金额
	 * @param datamodel
	 */
	public void calEntryAmount(IDataModel datamodel,String entryKey) {

		String taxtype = this.getHeadStringValue(datamodel, this.getTAXTYPE());

		boolean containTax = this.isContainTax(taxtype);
		int index = datamodel.getEntryCurrentRowIndex(entryKey);
		BigDecimal amount = BigDecimal.ZERO;
		int scale = this.getAmtPrecision(datamodel, entryKey);
		// Mirrors calEntryTaxAmount. Tax-inclusive rows get the amount from tax amount and tax, so
		// the tax amount must already be current. Tax-exclusive rows get it from quantity, price
		// and discount, divided by a positive price_uom in the same way.
		if(containTax){
			BigDecimal taxAmount = this.getEntryBigDecimalValue(datamodel, index, this.getTAXAMOUNT());
			BigDecimal tax = this.getEntryBigDecimalValue(datamodel, index, this.getTAX());
			amount = CalculateUtils.calAmountInTax(taxAmount, tax, scale);
		}else{
			BigDecimal discountRate = this.getEntryBigDecimalValue(datamodel, index, this.getDISCOUNTRATE());
			BigDecimal qty = this.getEntryBigDecimalValue(datamodel, index, this.getQTY());
			BigDecimal price= this.getEntryBigDecimalValue(datamodel, index, this.getPRICE());
			amount = CalculateUtils.calAmountByDiscountPercent(qty,price, discountRate, scale);	
			Object price_uomObj = this.getEntryObject(datamodel, index, PRICE_UOM);
			BigDecimal price_uom = null == price_uomObj?BigDecimal.ZERO:new BigDecimal(String.valueOf(price_uomObj));
			if(price_uom.compareTo(BigDecimal.ZERO)>0) {
				amount = amount.divide(price_uom, scale, BigDecimal.ROUND_HALF_UP);	
			}
		}
		datamodel.setValue(this.getAMOUNT(),amount, index);
	}
	/**
	 * 获取金额小数位
	 * @param datamodel 实体数据对象
	 * @param entryKey  单据体标识
	 * @return 金额精度
	 */
	protected int getAmtPrecision(IDataModel datamodel,String entryKey){

		// Falls back to 6 decimals when the current row's currency value is not a DynamicObject,
		// for example when no currency is chosen yet; otherwise the currency's amtprecision is
		// used as it is.
		int amtprecision = 6;
		int index = datamodel.getEntryCurrentRowIndex(entryKey);

		Object currency = datamodel.getValue("currency",index);
		if(currency instanceof DynamicObject){
			DynamicObject curr = (DynamicObject) currency;
			amtprecision = curr.getInt("amtprecision");
		}
		return amtprecision;
	}
	
	/**
	 * Ignores both arguments and returns a fixed scale of 10; because the method is protected, a
	 * subclass can override it.
	 */
	protected int getPricePrecision(IDataModel datamodel,String entryKey){

		int priceprecision = 10;	
		return priceprecision;
	}
	/**
	 * 合计计算
	 * @param datamodel
	 * @param entryKey
	 */
	protected void calSum(IDataModel datamodel,String entryKey){

		this.calSumAmount(datamodel, entryKey);
		this.calSumTaxAmount(datamodel, entryKey);
		// For the src_contract entity only the amount and tax-amount totals are refreshed; every
		// other entity also gets its tax and quantity totals refreshed.
		String entityKey = datamodel.getDataEntityType().getName();
		if("src_contract".equals(entityKey)) {
			
		}else {
			this.calSumTax(datamodel, entryKey);
			this.calSumQty(datamodel, entryKey);
		}
	
	}
}
