// Stand-in for the host platform: controller service of a view (loads the view's data and raises its data events).
package kd.bos.mvc.form;

public interface IFormController {
    void loadData();
}
