// Stand-in for the host platform: a bill view (a form view shown with a BillShowParameter: stored bill by pkId, bill status).
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    public BillView(String formId) {
        this(newParameter(formId));
    }

    public BillView(BillShowParameter showParameter) {
        super(showParameter);
    }

    private static BillShowParameter newParameter(String formId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        return p;
    }

    public void setBillStatus(BillOperationStatus status) {
        ((BillShowParameter) getFormShowParameter()).setBillStatus(status);
    }
}
