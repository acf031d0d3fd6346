// Stand-in for the platform class kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler: gives the rows of a mobile table.
package kd.bos.form.mcontrol.mobtable;

import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;

public abstract class MobTablePackageDataHandler {

    public abstract MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args);
}
