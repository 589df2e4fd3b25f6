/*
 * Builds absolute links into the web client. getUrl and getListUrl prefix a formId query with a
 * base address from getDomainContextUrl and append the current account id. The base comes from the
 * rfiurl parameter for forms whose id starts with tnd, otherwise from UrlService, and it always
 * ends with a slash.
 */
package kd.scm.pds.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.sdk.annotation.SdkPublic;

/**
 * url工具类
 */
@SdkPublic
public class PdsUrlUtil{
	
	/**
	 * 返回单据url
	 */
	public static String getUrl(String formId, Object billId){
		StringBuilder url = new StringBuilder();
		boolean isSup = false;
		// Only form ids starting with tnd use the configured supplier-platform base.
		if(formId.startsWith("tnd")){
			isSup = true;
		}
		String domainContextUrl = getDomainContextUrl(isSup);
		url.append(domainContextUrl);
		url.append("?formId=");
		url.append(formId);
		url.append("&pkId=");
		// billId is appended through its string form, without URL encoding.
		url.append(billId);
		String accountId = RequestContext.get().getAccountId();
		url.append("&accountId=");
		url.append(accountId);
		return url.toString();
	}
	
	/**
	 * 返回单据列表url
	 */
	public static String getListUrl(String formId){
		StringBuilder url = new StringBuilder();
		// List links always use the default base, even for tnd forms.
		String domainContextUrl = getDomainContextUrl();
		url.append(domainContextUrl);
		url.append("?formId=bos_list");
		url.append("&type=list");
		url.append("&billFormId=");
		url.append(formId);
		String accountId = RequestContext.get().getAccountId();
		url.append("&accountId=");
		url.append(accountId);
		return url.toString();
	}
	
	/**
	 * 返回域名地址URL
	 */
	public static String getDomainContextUrl(){
		return getDomainContextUrl(false);
	}
	
	/**
	 * 返回域名地址URL
	 * @param isSup 是否是供应商平台
	 */
	public static String getDomainContextUrl(boolean isSup){
		String domainContextUrl = "";
		if(isSup){
			QFilter qFilter = new QFilter("paramkey", "=", "rfiurl");
			DynamicObjectCollection config = QueryServiceHelper.query("pur_updateparamconfig", "paramvalue", qFilter.toArray());
			// Only the first configured row is read; a missing or blank value falls back to the
			// platform address.
			if(config.size()>0){
				String paramvalue = config.get(0).getString("paramvalue");
				if(StringUtils.isNotBlank(paramvalue)){
					domainContextUrl = paramvalue;
				}	
			}
		}
		if(StringUtils.isBlank(domainContextUrl)){
			domainContextUrl = UrlService.getDomainContextUrl();
		}
		//拼接地址/
		StringBuilder domainUrlSb=new StringBuilder(domainContextUrl);
		// The trailing slash lets callers append ?formId directly.
		if(!domainContextUrl.endsWith("/")){
			domainContextUrl =domainUrlSb.append("/").toString();
		}
		return domainContextUrl;
	}
}
