// Stand-in for the maker's scm common module: column keys of an entry grid read from the form layout.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;

public class MetaDataUtil {

    public static List<String> getColumnKey(String entity, String entry) {
        List<String> keys = new ArrayList<>();
        String formId = MetadataDao.getIdByNumber(entity, MetaCategory.Entity);
        if (formId == null) {
            return keys;
        }
        FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
        for (ControlAp<?> ap : form.getItems()) {
            if (ap instanceof EntryAp && entry.equals(ap.getKey())) {
                for (ControlAp<?> column : ((EntryAp) ap).getItems()) {
                    keys.add(column.getKey());
                }
            }
        }
        return keys;
    }
}
