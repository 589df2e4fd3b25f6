// Stand-in for the host platform: listener choosing the data handler of a mobile table.
package kd.bos.form.mcontrol.mobtable.events;

public interface MobTablePackageDataHandlerListener {

    void setPackageDataHandler(MobTablePackageDataHandlerEvent evt);
}
