// Stand-in for the host platform: the primary keys of the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;

public class ListSelectedRowCollection extends ArrayList<Object> {

    public ListSelectedRowCollection(Object... pks) {
        super(Arrays.asList(pks));
    }

    public Object[] getPrimaryKeyValues() {
        return toArray();
    }
}
