/*
 * A mutable holder passed to ImportService methods. It has the same entity key, view, model and
 * cache as ExportContext, plus a sheet handler and the upload event that an implementation can
 * read.
 */
package kd.scm.pds.common.exandimport;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.UploadEvent;
import kd.scm.pds.common.entity.DataImportSheetHandler;

public class ImportContext {
    String entityKey;
    IFormView view;
    IDataModel model;
    IPageCache cache;
    /**
     * Nothing here sets handler or evt; they stay null until setHandler and setEvt are called.
     */
    DataImportSheetHandler handler;
    UploadEvent evt;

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

    public DataImportSheetHandler getHandler() {
        return handler;
    }

    public void setHandler(DataImportSheetHandler handler) {
        this.handler = handler;
    }

    public UploadEvent getEvt() {
        return evt;
    }

    public void setEvt(UploadEvent evt) {
        this.evt = evt;
    }
}
