// Stand-in for the host platform: listener called before a mobile table creates its columns.
package kd.bos.form.mcontrol.mobtable.events;

import java.io.Serializable;

public interface IBeforeCreateMobTableColumnsListener extends Serializable {

    void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event);
}
