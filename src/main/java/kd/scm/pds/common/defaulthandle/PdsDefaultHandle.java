/*
 * Fills a component view from a default configuration: the header fields first, then, if the
 * configuration covers entry fields, every row of each configured entry.
 */
package kd.scm.pds.common.defaulthandle;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.util.PdsDefaultConfigUtil;

/**
 * 默认值处理的默认实现：表头字段按配置填默认值，配置含分录字段时逐行填写对应分录。
 */
public class PdsDefaultHandle implements IDefaultHandle {

    private static final long serialVersionUID = 1L;

    @Override
    public void handle(DefaultHandleContext context) {
        IFormView compView = context.getCompView();
        DynamicObject defaultConfigObj = context.getDefaultConfigObj();
        // Without a view or a configuration there is nothing to fill, so the call returns without
        // doing anything.
        if (null == compView || null == defaultConfigObj) {
            return;
        }
        PdsDefaultConfigUtil.setDefaultValue(compView, defaultConfigObj);
        if (!PdsDefaultConfigUtil.isEntryDefaultValue(defaultConfigObj)) {
            return;
        }
        Set<String> entryEntitySet = PdsDefaultConfigUtil.getEntryEntitySet(defaultConfigObj);
        // A null entry set stops the work after the header values have been filled.
        if (null == entryEntitySet) {
            return;
        }
        // Rows that already hold a value keep it; setDefaultValue skips filled fields.
        for (String entryKey : entryEntitySet) {
            int rowCount = compView.getModel().getEntryRowCount(entryKey);
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                PdsDefaultConfigUtil.setDefaultValue(compView, defaultConfigObj, rowIndex);
            }
        }
    }
}
