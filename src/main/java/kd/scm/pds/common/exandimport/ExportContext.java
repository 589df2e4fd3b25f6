/*
 * A mutable holder passed to ExportService methods. It carries the entity key that
 * ImAndExportServiceFactory uses to choose the service, plus the form view, data model and page
 * cache that the chosen implementation works against.
 */
package kd.scm.pds.common.exandimport;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class ExportContext {
    /**
     * The fields have package access, so classes in this package can read or set them without
     * going through the setters.
     */
    String entityKey;
    IFormView view;
    IDataModel model;
    IPageCache cache;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IPageCache getCache() {
        return cache;
    }

    public void setCache(IPageCache cache) {
        this.cache = cache;
    }
}
