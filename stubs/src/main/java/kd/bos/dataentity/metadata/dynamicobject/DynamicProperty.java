// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A named property; reads and writes the row's value of that name.
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValueFast(DynamicObject o) {
        return o.get(name);
    }

    @Override
    public void setValueFast(DynamicObject o, Object value) {
        o.set(name, value);
    }

    public void setValue(DynamicObject o, Object value) {
        setValueFast(o, value);
    }
}
