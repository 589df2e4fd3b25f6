// Stand-in for the host platform: a list view of one bill entity; its "billlistap" BillList holds the selected rows.
package kd.bos.mvc.list;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    public static final String BILL_LIST_KEY = "billlistap";

    /** A list of the given bill entity. */
    public ListView(String billFormId) {
        this(newParameter(billFormId));
    }

    public ListView(ListShowParameter showParameter) {
        super(showParameter);
    }

    private static ListShowParameter newParameter(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(billFormId);
        return p;
    }

    @Override
    public String getBillFormId() {
        ListShowParameter p = (ListShowParameter) getFormShowParameter();
        return p.getBillFormId() != null ? p.getBillFormId() : p.getFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    protected Control createControl(String key) {
        if (BILL_LIST_KEY.equals(key)) {
            BillList list = new BillList();
            list.setKey(key);
            list.setView(this);
            list.setEntityId(getBillFormId());
            list.setFilterParameter(((ListShowParameter) getFormShowParameter()).getListFilterParameter());
            return list;
        }
        return super.createControl(key);
    }

    /** The list's bill list control (a run selects rows on it). */
    public BillList getBillList() {
        return getControl(BILL_LIST_KEY);
    }

    /** "close" closes the list, "refresh" re-reads it (rows are read from the store on demand); other keys run on the selected bills. */
    @Override
    public OperationResult doOperation(String operateKey, OperateOption option) {
        if ("close".equals(operateKey) || "refresh".equals(operateKey)) {
            return super.doOperation(operateKey, option);
        }
        return OperationServiceHelper.executeOperate(operateKey, getBillFormId(),
                getBillList().getSelectedRows().getPrimaryKeyValues(), option);
    }

    /** A list keeps no single data entity to reload. */
    @Override
    protected void refresh() {
    }
}
