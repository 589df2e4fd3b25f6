// Stand-in for the host platform: runtime configuration of a form (the entity it shows), from the form's metadata file.
package kd.bos.form;

public class FormConfig {

    private final String formId;

    private final String entityTypeId;

    public FormConfig(String formId, String entityTypeId) {
        this.formId = formId;
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
