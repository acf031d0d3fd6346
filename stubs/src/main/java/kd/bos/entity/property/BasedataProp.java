// Stand-in for the platform class kd.bos.entity.property.BasedataProp: a reference to a basedata record.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A basedata property {@code x}: the record under {@code x}, its id under {@code x_id}.
 */
public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The property {@code <name>_id}. */
    public DynamicProperty getRefIdProp() {
        return new DynamicProperty(getName() + "_id");
    }
}
