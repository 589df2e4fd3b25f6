// Stand-in for the host platform: a list view (a form view listing the bills of one entity).
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();
}
