// Stand-in for the host platform: mobile table control; keeps its columns and listeners, and packs its rows on demand.
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerListener;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

/**
 * createColumns copies the layout's columns into an event and returns that event's column list
 * after each before-create listener has seen it. packageData asks each package-data listener for a
 * handler, falls back to a new default handler, and passes it a freshly created column list. Both
 * loop over copies of their listener lists.
 */
public class MobTable extends Container {

    private final List<MobTableColumn> columns = new ArrayList<>();

    private final List<IBeforeCreateMobTableColumnsListener> beforeCreateColumnsListeners = new ArrayList<>();

    private final List<MobTablePackageDataHandlerListener> packageDataHandlerListeners = new ArrayList<>();

    public List<MobTableColumn> getColumns() {
        return columns;
    }

    public void addBeforeCreateMobTableColumnsListener(IBeforeCreateMobTableColumnsListener listener) {
        beforeCreateColumnsListeners.add(listener);
    }

    public void addMobTablePackageDataHandlerListener(MobTablePackageDataHandlerListener listener) {
        packageDataHandlerListeners.add(listener);
    }

    /** Creates the runtime columns: the layout's columns, then whatever the listeners add. */
    public List<MobTableColumn> createColumns() {
        List<MobTableColumn> cols = new ArrayList<>(columns);
        BeforeCreateMobTableColumnsEvent evt = new BeforeCreateMobTableColumnsEvent(this, cols);
        for (IBeforeCreateMobTableColumnsListener l : new ArrayList<>(beforeCreateColumnsListeners)) {
            l.beforeCreateMobTableColumns(evt);
        }
        return evt.getMobTableColumns();
    }

    /** Packs the table's rows through the handler the listeners choose (the default handler when none does). */
    public MobTableHandleResult packageData() {
        MobTablePackageDataHandlerEvent evt = new MobTablePackageDataHandlerEvent(this);
        for (MobTablePackageDataHandlerListener l : new ArrayList<>(packageDataHandlerListeners)) {
            l.setPackageDataHandler(evt);
        }
        MobTablePackageDataHandler handler = evt.getMobTablePackageDataHandler();
        if (handler == null) {
            handler = new MobTablePackageDataHandler();
        }
        return handler.handleData(new MobTablePackageDataHandlerArgs(this, createColumns()));
    }
}
