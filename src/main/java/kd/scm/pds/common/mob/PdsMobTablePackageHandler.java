/*
 * Supplies a MobTable's data callback by reading the named entry collection straight from the form
 * view's model, so the table shows whatever was written into that entry before the call. The
 * handler keeps only the view and entry key and reads the model on each call.
 */
package kd.scm.pds.common.mob;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.sdk.annotation.SdkPublic;

/**
 * 移动表单 MobTable 的 getData 回调：直接返回 View 模型 entry（已由 {@link PdsMobTableWriter} 写入）。
 */
@SdkPublic
public class PdsMobTablePackageHandler extends MobTablePackageDataHandler {

    private static final long serialVersionUID = 1L;

    private final IFormView view;

    private final String entryKey;

    /**
     * 创建 MobTable 数据提供回调。
     *
     * @param view     目标移动表单视图
     * @param entryKey 分录标识
     */
    public PdsMobTablePackageHandler(IFormView view, String entryKey) {
        this.view = view;
        this.entryKey = entryKey;
    }

    @Override
    public DynamicObjectCollection getData(MobTablePackageDataHandlerArgs args) {
        // A missing view or model yields an empty collection instead of null.
        if (view == null || view.getModel() == null) {
            return new DynamicObjectCollection();
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        DynamicObjectCollection coll = model.getEntryEntity(entryKey);
        if (coll == null) {
            return new DynamicObjectCollection();
        }
        // The whole collection is set as page data; no page slicing is done here.
        if (args != null) {
            args.setPageData(coll);
        }
        return coll;
    }
}
