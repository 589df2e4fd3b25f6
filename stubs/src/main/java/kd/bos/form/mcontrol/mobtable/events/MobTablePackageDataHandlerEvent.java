// Stand-in for the host platform: event in which a listener sets the data handler of a mobile table.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;

import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;

public class MobTablePackageDataHandlerEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private MobTablePackageDataHandler mobTablePackageDataHandler;

    public MobTablePackageDataHandlerEvent(Object source) {
        super(source);
    }

    public MobTablePackageDataHandler getMobTablePackageDataHandler() {
        return mobTablePackageDataHandler;
    }

    public void setMobTablePackageDataHandler(MobTablePackageDataHandler handler) {
        this.mobTablePackageDataHandler = handler;
    }
}
