// Stand-in for the platform class kd.bos.form.field.BasedataEdit: the editor of a basedata field, with its F7 list.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.MobileListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /**
     * Opens the F7 list: the listeners filter it, then the records of the field's entity that pass the filters
     * are listed on the view.
     */
    @Override
    public void click() {
        String entity = ((FormDataModel) view.getModel()).getBaseEntityId(key);
        MobileListShowParameter parameter = new MobileListShowParameter();
        parameter.setFormId(entity);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, view.getModel().getProperty(key), parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(evt);
        }
        QFilter[] filters = parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,name", filters,
                parameter.getListFilterParameter().getOrderBy());
        ((AbstractFormView) view).showList(key, rows);
    }
}
