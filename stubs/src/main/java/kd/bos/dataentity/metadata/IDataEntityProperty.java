// Stand-in for the platform interface kd.bos.dataentity.metadata.IDataEntityProperty.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A property of a data entity type.
 */
public interface IDataEntityProperty {

    String getName();

    Object getValueFast(DynamicObject o);

    void setValueFast(DynamicObject o, Object value);
}
