/* Stand-in of the platform's API, not its code: the data behind a form, a header and its entries. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    int getEntryRowCount(String entryName);

    DynamicObjectCollection getEntryEntity(String entryName);

    void deleteEntryData(String entryName);

    int createNewEntryRow(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int row);

    DynamicObject getDataEntity();

    void beginInit();

    void endInit();
}
