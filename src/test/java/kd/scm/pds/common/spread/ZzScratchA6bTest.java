package kd.scm.pds.common.spread;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

class ZzScratchA6bTest extends SpreadFixture {

    public static class GridPage extends AbstractFormPlugin {
        final PdsEntryGridBuilder builder;
        GridPage(PdsEntryGridBuilder b) { builder = b; }
        @Override public void getEntityType(GetEntityTypeEventArgs e) { builder.getEntityType(e); }
        @Override public void onGetControl(OnGetControlArgs e) { builder.onGetControl(e, getView(), getModel()); }
    }

    @Test
    void scratch() {
        DynamicObject cny = saved("bd_currency", "number", "CNY", "name", "人民币");
        DynamicObject m1 = saved("bd_material", "number", "M1", "name", "钢板");
        DynamicObject m2 = saved("bd_material", "number", "M2", "name", "螺栓");
        DynamicObject s1 = saved("bd_supplier", "number", "S1", "name", "甲公司");
        DynamicObject s2 = saved("bd_supplier", "number", "S2", "name", "乙公司");
        config("EG1", "3", of(
                fm("1", "entryentity.material", "物料", "8"),
                fm("2", "entryentity.supplier", "供应商", "8", "dimlevel", 1),
                fm("3", "entryentity.qty", "数量", "3", "iseditable", true),
                fm("3", "entryentity.price", "单价", "3", "iseditable", true, "editcondition", "entryentity_qty!=0"),
                fm("3", "entryentity.amount", "金额", "3", "calcformula", "entryentity.qty*entryentity.price")),
                of(new Object[] {"totaltype", "2", "totalaggtype", "2"}));
        DynamicObject bill = bill(cny, new Object[] {m1, s1, 1, 10}, new Object[] {m1, s2, 4, 12},
                new Object[] {m2, s1, 2, 5});
        PdsSpreadFullConfig full = PdsSpreadMatrixConfigLoader.load("EG1");
        PdsEntryGridBuilder builder = new PdsEntryGridBuilder(full, rows(bill));
        LoadCustomControlMetasArgs meta = new LoadCustomControlMetasArgs(this);
        builder.loadCustomControlMetas(meta);
        System.out.println("META " + meta.getItems());
        System.out.println("KEYS " + builder.getDynamicFieldKeys());
        FormView view = new FormView("test_entrygrid");
        view.addPlugin(new GridPage(builder));
        System.out.println("TYPE " + view.getModel().getDataEntityType().getAllEntities().get("entryentity").getProperties());
        builder.beforeBindData(view);
        ExtPluginContext ctx = PdsSpreadHelper.createSpreadContext(view, full, null);
        PdsSpreadHelper.setEntryGridBuilder(ctx, builder);
        PdsSpreadHelper.setSourceObjs(ctx, rows(bill));
        ExtPluginFactory.executeExtplugin("entrygrid_render", ctx, false, PdsEntryGridRenderHandler.class.getName());
        for (DynamicObject r : view.getModel().getEntryEntity("entryentity")) {
            StringBuilder sb = new StringBuilder();
            for (String k : builder.getDynamicFieldKeys()) sb.append(k).append('=').append(r.get(k)).append(' ');
            System.out.println("ROW " + sb);
        }
        System.out.println("CALLS " + view.getClientCalls().stream().map(c -> c.key()+"."+c.method()+"="+java.util.Arrays.toString(c.args())).toList());
        List<PdsSpreadCellChange> ch = PdsSpreadHelper.getEntryGridEditHandler(ctx).collectChanges();
        for (PdsSpreadCellChange c : ch) System.out.println("CH " + c.getDataIndex() + " " + c.getFieldAlias() + " " + c.getNewValue());
    }
}
