// Stand-in for the host platform: creates a view's control by key, typed by the form layout of metadata/<formId>.json or by the entity field.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.field.AddressEdit;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.AssistantEdit;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.BillStatusEdit;
import kd.bos.form.field.CityEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.EmailEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.GroupEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.MaterielEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.TelephoneEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public class ControlFactory {

    /**
     * The control of a key on the view: built from the layout item of that key in the form's metadata file; else,
     * when the key is a field or entry of the model's entity type, the field edit / entry grid of it; else null.
     * A new control each call: the view keeps the instance so its recorded state lasts.
     */
    public static Control create(IFormView view, String key) {
        if (key == null) {
            return null;
        }
        Control control = null;
        FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta(formIdOf(view), MetaCategory.Form);
        if (form != null) {
            for (ControlAp<?> ap : form.getItems()) {
                if (key.equalsIgnoreCase(ap.getKey())) {
                    control = ap.buildRuntimeControl();
                    break;
                }
            }
        }
        if (control == null) {
            control = fromEntityType(view, key);
        }
        if (control != null) {
            attachView(control, view);
        }
        return control;
    }

    private static String formIdOf(IFormView view) {
        if (view == null) {
            return null;
        }
        if (view.getFormShowParameter() != null && view.getFormShowParameter().getFormId() != null) {
            return view.getFormShowParameter().getFormId();
        }
        return view.getEntityId();
    }

    private static Control fromEntityType(IFormView view, String key) {
        IDataModel model = view == null ? null : view.getModel();
        MainEntityType type = model == null ? null : model.getDataEntityType();
        if (type == null) {
            return null;
        }
        Map<String, EntityType> entities = type.getAllEntities();
        EntityType entry = entities == null ? null : entities.get(key);
        if (entry instanceof EntryType) {
            EntryGrid grid = new EntryGrid();
            grid.setKey(key);
            for (IDataEntityProperty p : entry.getProperties()) {
                FieldEdit edit = createFieldEdit(p.getClass().getSimpleName());
                edit.setKey(p.getName());
                edit.setEntryKey(key);
                edit.setEntryControlKey(key);
                edit.setProperty(p);
                grid.getItems().add(edit);
            }
            for (EntityType e : entities.values()) {
                if (e instanceof EntryType && e != entry && e.getParent() == entry) {
                    grid.getSubEntryGrids().add(e.getName());
                }
            }
            return grid;
        }
        IDataEntityProperty p = type.findProperty(key);
        if (p == null) {
            return null;
        }
        FieldEdit edit = createFieldEdit(p.getClass().getSimpleName());
        edit.setKey(key);
        edit.setProperty(p);
        if (p.getParent() instanceof EntryType) {
            edit.setEntryKey(p.getParent().getName());
            edit.setEntryControlKey(p.getParent().getName());
        }
        return edit;
    }

    private static void attachView(Control control, IFormView view) {
        control.setView(view);
        if (control instanceof Container) {
            for (Control c : ((Container) control).getItems()) {
                attachView(c, view);
            }
        }
        if (control instanceof EntryGrid) {
            for (Control c : ((EntryGrid) control).getItems()) {
                attachView(c, view);
            }
        }
    }

    /** The runtime control of a layout type ("label", "toolbar", "tab" ...); a field type gives its field edit. */
    public static Control createByType(String type) {
        String t = type == null ? "" : type.toLowerCase();
        switch (t) {
            case "toolbar":
                return new Toolbar();
            case "label":
                return new Label();
            case "attachmentpanel":
                return new AttachmentPanel();
            case "treeview":
                return new TreeView();
            case "filtergrid":
                return new FilterGrid();
            case "richtexteditor":
                return new RichTextEditor();
            case "splitcontainer":
                return new SplitContainer();
            case "operationcolumn":
                return new OperationColumn();
            case "countdown":
                return new CountDown();
            case "tab":
                return new Tab();
            case "tabpage":
                return new TabPage();
            case "container":
            case "panel":
            case "flexpanel":
                return new Container();
            case "entrygrid":
                return new EntryGrid();
            case "mobtable":
                return new MobTable();
            case "mobtablecolumn":
                return new MobTableColumn();
            default:
                return isFieldType(t) ? createFieldEdit(t) : new Control();
        }
    }

    /** Whether a layout type names a field type (so the item is a field edit). */
    public static boolean isFieldType(String type) {
        String t = Field.normalizeType(type);
        return createFieldEdit(t).getClass() != FieldEdit.class || "boolean".equals(t) || "checkbox".equals(t)
                || "field".equals(t);
    }

    /** The field edit of a field type of the metadata file or of an entity property class name ("BasedataProp" ...). */
    public static FieldEdit createFieldEdit(String fieldType) {
        switch (Field.normalizeType(fieldType)) {
            case "text":
            case "multilangtext":
                return new TextEdit();
            case "largetext":
            case "textarea":
                return new LargeTextEdit();
            case "email":
                return new EmailEdit();
            case "telephone":
                return new TelephoneEdit();
            case "address":
                return new AddressEdit();
            case "integer":
            case "long":
                return new IntegerEdit();
            case "decimal":
            case "price":
                return new DecimalEdit();
            case "amount":
                return new AmountEdit();
            case "qty":
                return new QtyEdit();
            case "date":
                return new DateEdit();
            case "datetime":
            case "createdate":
            case "modifydate":
                return new DateTimeEdit();
            case "daterange":
                return new DateRangeEdit();
            case "combo":
                return new ComboEdit();
            case "mulcombo":
                return new MulComboEdit();
            case "billstatus":
                return new BillStatusEdit();
            case "basedata":
                return new BasedataEdit();
            case "mulbasedata":
                return new MulBasedataEdit();
            case "user":
            case "creater":
            case "creator":
            case "modifier":
                return new UserEdit();
            case "org":
                return new OrgEdit();
            case "mainorg":
                return new MainOrgEdit();
            case "assistant":
                return new AssistantEdit();
            case "material":
            case "materiel":
                return new MaterielEdit();
            case "unit":
                return new UnitEdit();
            case "group":
                return new GroupEdit();
            case "city":
                return new CityEdit();
            case "itemclass":
                return new ItemClassEdit();
            case "itemclasstype":
                return new ItemClassTypeEdit();
            case "basedataprop":
                return new BasedataPropEdit();
            case "attachment":
                return new AttachmentEdit();
            default:
                return new FieldEdit();
        }
    }
}
