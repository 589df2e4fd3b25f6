// Stand-in for the host platform: the concrete form data model a FormView creates for its entity type.
package kd.bos.mvc.form;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(MainEntityType entityType) {
        super(entityType);
    }
}
