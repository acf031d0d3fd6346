// Stand-in for the platform interface kd.bos.entity.datamodel.IDataModel: the data of a form, its fields and entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataModel {

    /** The value of a field (of the current row for an entry field); {@code <field>_id} is the id of a basedata field. */
    Object getValue(String key);

    Object getValue(String key, int row);

    /** Sets a field and tells every plug-in, but between {@link #beginInit()} and {@link #endInit()}. */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** The property of a field or entry field; null when the form lacks it. */
    IDataEntityProperty getProperty(String key);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    /** Adds {@code count} new rows at {@code row} (at the end when it is the row count); returns their indexes. */
    int[] appendEntryRow(String entryKey, int row, int count);

    void deleteEntryData(String entryKey);

    /** Removes the rows of every entry that hold no value. */
    void clearNoDataRow();

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);
}
