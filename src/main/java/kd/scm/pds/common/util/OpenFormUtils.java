/*
 * Opens forms from a current view by filling a show parameter and passing it to showForm.
 * FormShowParameter is used for dynamic forms, BaseShowParameter for base data, BillShowParameter
 * for bills, and ListShowParameter for lists and F7 lookups. Each open method sets the form id,
 * show type, optional custom parameters and an optional close callback, and all but the F7 methods
 * can reuse a page id. The shorter overloads delegate with pageId null, or with multiSelect true
 * for the F7 picker. Any exception from showForm is rethrown as KDBizException with a message
 * starting with the method name, and viewBillPage shows such failures as a tip instead.
 */
package kd.scm.pds.common.util;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class OpenFormUtils {

    /**
     * 打开动态表单
     * @param currView
     * @param pageKey
     * @param showType
     * @param paramMap
     * @param closeCallBack
     */
    public static void openDynamicPage(IFormView currView, String pageKey, ShowType showType, Map<String, Object> paramMap,
        CloseCallBack closeCallBack) {
        // Passing null for pageId skips the page lookup entirely.
        openDynamicPage(currView, pageKey, showType, paramMap, closeCallBack, null);
    }

    public static void openDynamicPage(IFormView currView, String pageKey, ShowType showType, Map<String, Object> paramMap,
        CloseCallBack closeCallBack, String pageId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(pageKey);
        if (paramMap != null) {
            fsp.setCustomParams(paramMap);
        }
        
        if (StringUtils.isNotEmpty(pageId)) {

            IFormView openedView = currView.getViewNoPlugin(pageId);
            //这边可以判断如果pageId不为空但是未能找到已经打开的页面就不做pageID的跳转，由kd框架生成pageId。
            if (null != openedView) {
                fsp.setPageId(pageId);
            }
        }
        
        if (closeCallBack != null){
            fsp.setCloseCallBack(closeCallBack);
        }
        fsp.getOpenStyle().setShowType(showType);
        // Only the original message survives, prefixed with "openDynamicPage:"; the original
        // exception is not attached as the cause.
        try {
            currView.showForm(fsp);
        } catch (Exception exception) {
            throw new KDBizException("openDynamicPage:" + exception.getMessage());
        }
    }

    public static void openBasePage(IFormView currView, String pageKey, Object billId, BillOperationStatus billOperationStatus,
        ShowType showType, Map<String, Object> paramMap, CloseCallBack closeCallBack) {
        openBasePage(currView, pageKey, billId, billOperationStatus, showType, paramMap, closeCallBack, null);
    }

    public static void openBasePage(IFormView currView, String pageKey, Object billId, BillOperationStatus billOperationStatus,
        ShowType showType, Map<String, Object> paramMap, CloseCallBack closeCallBack, String pageId) {
        BaseShowParameter bsp = new BaseShowParameter();
        bsp.setFormId(pageKey);
        // The primary key is passed as given, without the positive-id check that openBillPage
        // applies.
        bsp.setPkId(billId);
        bsp.setBillStatus(billOperationStatus);
        bsp.getOpenStyle().setShowType(showType);
        if (paramMap != null) {
            bsp.setCustomParams(paramMap);
        }
        // As in openDynamicPage, the page id is applied only when getViewNoPlugin finds an open
        // view under it; a null or empty pageId skips the lookup.
        if (StringUtils.isNotEmpty(pageId)) {
            IFormView openedView = currView.getViewNoPlugin(pageId);
            if (null != openedView) {
                bsp.setPageId(pageId);
            }
        }
        if (closeCallBack != null) {
            bsp.setCloseCallBack(closeCallBack);
        }
        try {
            currView.showForm(bsp);
        } catch (Exception exception) {
            throw new KDBizException("openBasePage:" + exception.getMessage());
        }
    }

    /**
     * 打开单据页
     * @param currView
     * @param pageKey
     * @param billId
     * @param billOperationStatus
     * @param showType
     * @param paramMap
     * @param closeCallBack
     */
    public static void openBillPage(IFormView currView, String pageKey, Object billId, BillOperationStatus billOperationStatus,
        ShowType showType, Map<String, Object> paramMap, CloseCallBack closeCallBack) {
        openBillPage(currView, pageKey, billId, billOperationStatus, showType, paramMap, closeCallBack, null);
    }

    public static void openBillPage(IFormView currView, String pageKey, Object billId, BillOperationStatus billOperationStatus,
        ShowType showType, Map<String, Object> paramMap, CloseCallBack closeCallBack, String pageId) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(pageKey);
        // The id is parsed from its string form and set only when positive, so a null, 0 or
        // negative id opens the bill without a primary key. A non-numeric id throws
        // NumberFormatException here, before the try block, so it is not wrapped in
        // KDBizException.
        if (billId != null && Long.parseLong(billId.toString()) > 0) {
            bsp.setPkId(billId);
        }
        
        bsp.setBillStatus(billOperationStatus);
        bsp.getOpenStyle().setShowType(showType);
        if (paramMap != null) {
            bsp.setCustomParams(paramMap);
        }

        if (StringUtils.isNotEmpty(pageId)) {
            IFormView openedView = currView.getViewNoPlugin(pageId);
            //这边可以判断如果pageId不为空但是未能找到已经打开的页面就不做pageID的跳转，由kd框架生成pageId。
            if (null != openedView) {
                bsp.setPageId(pageId);
            }
        }

        if (closeCallBack != null) {
            bsp.setCloseCallBack(closeCallBack);
        }
        try {
            currView.showForm(bsp);
        } catch (Exception exception) {
            throw new KDBizException("openBillPage:" + exception.getMessage());
        }
    }

    /**
     * 在新标签页打开目标单据
     * @param view 当前视图
     * @param pageKey 目标单据标识
     * @param billId 单据id
     */
    public static void viewBillPage(IFormView view, String pageKey, long billId){
        try {
            // Opens the bill in view status on a new main tab, with no parameters and no callback.
            OpenFormUtils.openBillPage(view, pageKey, billId, BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
        } catch (Exception e){
            // Any failure, including the KDBizException from openBillPage, is caught and shown as
            // a tip. The tip is a localized message saying the details cannot be viewed (missing
            // bill, no permission or system error), followed by the exception message.
            String title = ResManager.loadKDString("无法查看详情，可能是目标单据不存在，或无权限，或系统异常。",
                    "OpenFormUtils_0", "scm-pds-common", new Object[0]);
            view.showTipNotification(title +e.getMessage());
        }
    }

    /**
     * 打开列表页
     * @param currView
     * @param pageKey
     * @param showType
     * @param paramMap
     * @param qFilter
     * @param closeCallBack
     */
    public static void openListPage(IFormView currView, String pageKey, ShowType showType, Map<String, Object> paramMap, QFilter qFilter,
        CloseCallBack closeCallBack) {
        openListPage(currView, pageKey, showType, paramMap, qFilter, closeCallBack, null);
    }

    public static void openListPage(IFormView currView, String pageKey, ShowType showType, Map<String, Object> paramMap, QFilter qFilter,
        CloseCallBack closeCallBack, String pageId) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(pageKey);
        lsp.getOpenStyle().setShowType(showType);
        // qFilter is passed straight to the list filter parameter, even when it is null.
        lsp.getListFilterParameter().setFilter(qFilter);
        if (paramMap != null) {
            // An "orderby" entry becomes the list's order-by string via toString. It also stays in
            // the custom parameters set on the next line.
            Object orderBy = paramMap.get("orderby");
            if (null != orderBy) {
                lsp.getListFilterParameter().setOrderBy(orderBy.toString());
            }
            lsp.setCustomParams(paramMap);
        }
        
        if (StringUtils.isNotEmpty(pageId)) {
            
            IFormView openedView = currView.getViewNoPlugin(pageId);
            //这边可以判断如果pageId不为空但是未能找到已经打开的页面就不做pageID的跳转，由kd框架生成pageId。
            if (null != openedView) {
                lsp.setPageId(pageId);
            }
        }
        
        if (closeCallBack != null){
            lsp.setCloseCallBack(closeCallBack);
        }
        try {
            currView.showForm(lsp);
        } catch (Exception exception) {
            throw new KDBizException("openListPage:" + exception.getMessage());
        }
    }

    public static void openBaseF7Page(IFormView currView, String pageKey, ShowType showType, Map<String, Object> paramMap,
        QFilter qFilter, CloseCallBack closeCallBack) {
        // The short overload allows multiple selection.
        openBaseF7Page(currView, pageKey, showType, paramMap, qFilter, closeCallBack, true);
    }

    public static void openBaseF7Page(IFormView currView, String pageKey, ShowType showType, Map<String, Object> paramMap,
        QFilter qFilter, CloseCallBack closeCallBack, boolean multiSelect) {
        // The F7 picker always uses form bos_listf7 in lookup mode, with pageKey as the listed
        // bill, an 800 by 600 inline size and no page id reuse. The close callback is set even
        // when it is null.
        ListShowParameter fsp = new ListShowParameter();
        fsp.getOpenStyle().setShowType(showType);
        fsp.setMultiSelect(multiSelect);
        fsp.setLookUp(true);
        fsp.setFormId("bos_listf7");
        fsp.setBillFormId(pageKey);
        fsp.setCloseCallBack(closeCallBack);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("800");
        styleCss.setHeight("600");
        fsp.getOpenStyle().setInlineStyleCss(styleCss);
        
        fsp.getListFilterParameter().setFilter(qFilter);
        if (paramMap != null) {
            Object orderBy = paramMap.get("orderby");
            if (null != orderBy) {
                fsp.getListFilterParameter().setOrderBy(orderBy.toString());
            }
            fsp.setCustomParams(paramMap);
            // "select_ids" must hold an Object[] and "mustinput" a Boolean. Other types throw
            // ClassCastException before the try block, so that exception is not wrapped in
            // KDBizException.
            Object selectIds = paramMap.get("select_ids");
            if(null != selectIds){
                fsp.setSelectedRows((Object[]) selectIds);
            }
            Object mustInput = paramMap.get("mustinput");
            if(null != mustInput){
                fsp.setMustInput((Boolean)mustInput);
            }
        }

        try {
            currView.showForm(fsp);
        } catch (Exception exception) {
            throw new KDBizException("openBaseF7Page:" + exception.getMessage());
        }
    }
}
