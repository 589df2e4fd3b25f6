// Stand-in for the maker's scm common module: builds the show parameter of a dynamic form.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class BillFormUtil {

    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> params,
            CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        if (params != null) {
            fsp.setCustomParams(params);
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        fsp.getOpenStyle().setShowType(showType);
        return fsp;
    }
}
