// Stand-in for the platform interface kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener:
// a listener of a mobile table's columns; the columns here are the declared ones.
package kd.bos.form.mcontrol.mobtable.events;

public interface IBeforeCreateMobTableColumnsListener {
}
