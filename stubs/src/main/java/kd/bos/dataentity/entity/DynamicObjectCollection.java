/* Stand-in of the platform's API, not its code: the rows of one entry or list, named after it. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String entityName;

    public DynamicObjectCollection(String entityName) {
        this.entityName = entityName;
    }

    public String getRootEntityType() {
        return entityName;
    }
}
