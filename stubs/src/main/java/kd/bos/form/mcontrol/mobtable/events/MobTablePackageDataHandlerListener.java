// Stand-in for the platform's listener that names the data handler of a mobile table.
package kd.bos.form.mcontrol.mobtable.events;

public interface MobTablePackageDataHandlerListener {

    void packageDataHandler(MobTablePackageDataHandlerEvent event);
}
