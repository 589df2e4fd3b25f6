// Stand-in for the host platform: base of list plug-ins (a form plug-in on a list view, plus list cell packaging).
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void packageData(PackageDataEvent e) {
    }
}
