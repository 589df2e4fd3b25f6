// Stand-in for the host platform: form layout of a metadata file: every layout item, flat in form order, with parent ids.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.TextMobTableColumnAp;

/**
 * Items: the root BillFormAp (key = form number), then the "controls" of the file depth first, then the header
 * fields not placed by "controls", then the entries not placed (each EntryAp followed by its EntryFieldAps).
 */
public class FormMetadata {

    private static final Set<String> CONTAINER_TYPES = new HashSet<>(
            java.util.Arrays.asList("container", "tab", "tabpage", "splitcontainer", "panel"));

    private final String key;

    private final String entityId;

    private final List<ControlAp<?>> items = new ArrayList<>();

    private final Map<String, JSONObject> headerFieldDefs = new LinkedHashMap<>();

    private final Map<String, JSONObject> entryDefs = new LinkedHashMap<>();

    private final Set<String> placed = new HashSet<>();

    public FormMetadata(String key, JSONObject json) {
        this.key = key;
        this.entityId = json.getString("entity") != null ? json.getString("entity") : key;
        collect(json.getJSONArray("fields"), json.getJSONArray("entries"));
        BillFormAp root = new BillFormAp();
        root.setId(key);
        root.setKey(key);
        root.setName(new LocaleString(json.getString("caption") != null ? json.getString("caption") : key));
        items.add(root);
        JSONArray controls = json.getJSONArray("controls");
        if (controls != null) {
            for (int i = 0; i < controls.size(); i++) {
                parseControl(controls.getJSONObject(i), root);
            }
        }
        for (Map.Entry<String, JSONObject> f : headerFieldDefs.entrySet()) {
            if (!placed.contains(f.getKey())) {
                ControlAp<?> ap = newFieldAp(f.getValue(), null);
                attach(ap, root);
            }
        }
        for (Map.Entry<String, JSONObject> e : entryDefs.entrySet()) {
            if (!placed.contains(e.getKey())) {
                EntryAp ap = newEntryAp(e.getValue());
                attach(ap, root);
                addEntryFields(ap, e.getValue());
            }
        }
    }

    private void collect(JSONArray fields, JSONArray entries) {
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                JSONObject f = fields.getJSONObject(i);
                headerFieldDefs.put(f.getString("key"), f);
            }
        }
        collectEntries(entries);
    }

    private void collectEntries(JSONArray entries) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            entryDefs.put(e.getString("key"), e);
            collectEntries(e.getJSONArray("entries"));
        }
    }

    private void attach(ControlAp<?> ap, ContainerAp<?> parent) {
        ap.setParentId(parent.getId());
        parent.getItems().add(ap);
        items.add(ap);
        placed.add(ap.getKey());
    }

    private void parseControl(JSONObject c, ContainerAp<?> parent) {
        String key = c.getString("key");
        String type = c.getString("type") == null ? null : c.getString("type").toLowerCase();
        ControlAp<?> ap;
        if (entryDefs.containsKey(key) && !"mobtable".equals(type)) {
            EntryAp entryAp = newEntryAp(entryDefs.get(key));
            applyCommon(entryAp, c);
            attach(entryAp, parent);
            addEntryFields(entryAp, entryDefs.get(key));
            JSONArray children = c.getJSONArray("items");
            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    JSONObject child = children.getJSONObject(i);
                    ControlAp<?> column = findItem(entryAp, child.getString("key"));
                    if (column != null) {
                        applyCommon(column, child);
                    } else {
                        parseControl(child, entryAp);
                    }
                }
            }
            return;
        }
        if (headerFieldDefs.containsKey(key)) {
            ap = newFieldAp(headerFieldDefs.get(key), null);
        } else if (type == null || CONTAINER_TYPES.contains(type)) {
            ap = new ContainerAp<>();
            ap.setType(type == null ? "container" : type);
        } else {
            switch (type) {
                case "toolbar":
                    ap = new ToolbarAp();
                    break;
                case "baritem":
                    BarItemAp bar = new BarItemAp();
                    bar.setOperationKey(c.getString("opkey"));
                    JSONArray dd = c.getJSONArray("dropdown");
                    if (dd != null) {
                        for (int i = 0; i < dd.size(); i++) {
                            JSONObject d = dd.getJSONObject(i);
                            String title = d.getString("title");
                            String sub = d.getString("subtitle");
                            bar.getDropdownItems().add(new DropdownItem(d.getString("key"),
                                    title == null ? null : new LocaleString(title), sub == null ? null : new LocaleString(sub)));
                        }
                    }
                    ap = bar;
                    break;
                case "button":
                    ButtonAp button = new ButtonAp();
                    button.setOperationKey(c.getString("opkey"));
                    ap = button;
                    break;
                case "flexpanel":
                    ap = new FlexPanelAp();
                    break;
                case "attachmentpanel":
                    ap = new AttachmentPanelAp();
                    break;
                case "vector":
                    ap = new VectorAp();
                    break;
                case "mobtable":
                    MobTableAp mob = new MobTableAp();
                    mob.setMobTableType(c.getString("mobtabletype"));
                    ap = mob;
                    break;
                case "mobtablecolumn":
                    TextMobTableColumnAp col = new TextMobTableColumnAp();
                    col.setMobTableField(c.getString("field") != null ? c.getString("field") : key);
                    ap = col;
                    break;
                default:
                    if (kd.bos.form.control.ControlFactory.isFieldType(type)) {
                        ap = newFieldAp(c, null);
                    } else {
                        ap = new ControlAp<>();
                        ap.setType(type);
                    }
            }
        }
        if (ap.getKey() == null) {
            ap.setId(key);
            ap.setKey(key);
            ap.setName(new LocaleString(key));
        }
        applyCommon(ap, c);
        attach(ap, parent);
        JSONArray children = c.getJSONArray("items");
        if (children != null && ap instanceof ContainerAp) {
            for (int i = 0; i < children.size(); i++) {
                parseControl(children.getJSONObject(i), (ContainerAp<?>) ap);
            }
        }
    }

    private static ControlAp<?> findItem(ContainerAp<?> parent, String key) {
        for (ControlAp<?> item : parent.getItems()) {
            if (item.getKey().equals(key)) {
                return item;
            }
        }
        return null;
    }

    private static void applyCommon(ControlAp<?> ap, JSONObject c) {
        String name = c.getString("name") != null ? c.getString("name") : c.getString("caption");
        if (name != null) {
            ap.setName(new LocaleString(name));
        }
        if (Boolean.FALSE.equals(c.getBoolean("visible"))) {
            ap.setVisibleValue(0);
        }
        if (Boolean.TRUE.equals(c.getBoolean("hidden"))) {
            ap.setHidden(true);
        }
        if (c.getString("text") != null) {
            ap.setText(c.getString("text"));
        }
        if (c.getString("width") != null) {
            ap.setWidth(new LocaleString(c.getString("width")));
        }
        if (c.getString("lock") != null) {
            ap.setLock(c.getString("lock"));
        }
    }

    private static FieldAp newFieldAp(JSONObject def, String entryKey) {
        FieldAp ap;
        if (entryKey != null) {
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            entryFieldAp.setEntryKey(entryKey);
            ap = entryFieldAp;
        } else {
            ap = new FieldAp();
        }
        Field<?> field = Field.create(def);
        ap.setId(field.getKey());
        ap.setKey(field.getKey());
        ap.setName(field.getName());
        ap.setField(field);
        applyCommon(ap, def);
        return ap;
    }

    private static EntryAp newEntryAp(JSONObject def) {
        EntryAp ap = new EntryAp();
        String key = def.getString("key");
        ap.setId(key);
        ap.setKey(key);
        String caption = def.getString("caption") != null ? def.getString("caption") : def.getString("name");
        ap.setName(new LocaleString(caption != null ? caption : key));
        JSONArray subs = def.getJSONArray("entries");
        if (subs != null) {
            for (int i = 0; i < subs.size(); i++) {
                ap.getSubEntryKeys().add(subs.getJSONObject(i).getString("key"));
            }
        }
        return ap;
    }

    private void addEntryFields(EntryAp ap, JSONObject def) {
        JSONArray fields = def.getJSONArray("fields");
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            FieldAp f = newFieldAp(fields.getJSONObject(i), ap.getKey());
            f.setParentId(ap.getId());
            ap.getItems().add(f);
            items.add(f);
        }
    }

    /** Number of the entity the form shows ("entity" in the file, else the form number). */
    public String getEntityId() {
        return entityId;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** Gives every field item the entity's field of the same key. */
    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        if (entityMetadata == null) {
            return;
        }
        for (ControlAp<?> ap : items) {
            if (ap instanceof FieldAp) {
                Field<?> f = entityMetadata.getField(ap.getKey());
                if (f != null) {
                    ((FieldAp) ap).setField(f);
                }
            }
        }
    }
}
