// Stand-in for the host platform: form configuration read from the form's metadata file metadata/<formId>.json.
package kd.bos.form;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;

public class FormMetadataCache {

    /** The form's configuration; fails like the host when the form has no metadata. */
    public static FormConfig getFormConfig(String formId) {
        FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
        if (form == null) {
            throw new IllegalArgumentException("form metadata not found: " + formId);
        }
        return new FormConfig(formId, form.getEntityId());
    }
}
