/*
 * Stand-in of the platform's API, not its code: a condition on a row's field, joined to others with and/or,
 * which change this filter and are evaluated left to right. A dotted property goes through referenced rows
 * and collections; a referenced row compares by its id. Conditions: =, in, is null, <=, >=.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import formhost.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> joined = new ArrayList<>();
    private final List<Boolean> joinedByAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value instanceof Collection ? ((Collection<?>) value).toArray() : value;
    }

    public QFilter and(QFilter filter) {
        joined.add(filter);
        joinedByAnd.add(true);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        joined.add(filter);
        joinedByAnd.add(false);
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean test(DynamicObject row) {
        boolean passes = holds(row);
        for (int i = 0; i < joined.size(); i++) {
            passes = joinedByAnd.get(i) ? passes && joined.get(i).test(row) : passes || joined.get(i).test(row);
        }
        return passes;
    }

    private boolean holds(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        collect(row, property.split("\\."), 0, found);
        if ("is null".equals(cp)) {
            return found.isEmpty();
        }
        for (Object item : found) {
            switch (cp) {
                case "=":
                    if (Store.compare(item, value) == 0) {
                        return true;
                    }
                    break;
                case "in":
                    for (Object candidate : (Object[]) value) {
                        if (Store.compare(item, candidate) == 0) {
                            return true;
                        }
                    }
                    break;
                case "<=":
                    if (Store.compare(item, value) <= 0) {
                        return true;
                    }
                    break;
                case ">=":
                    if (Store.compare(item, value) >= 0) {
                        return true;
                    }
                    break;
                default:
                    // Any other condition string throws here in this stub, unlike the platform's
                    // QFilter, which also accepts conditions such as ">", "<" and "!=".
                    throw new IllegalArgumentException("condition not supported here: " + cp);
            }
        }
        return false;
    }

    private static void collect(Object node, String[] path, int depth, List<Object> found) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) node) {
                collect(row, path, depth, found);
            }
        } else if (node != null && depth == path.length) {
            found.add(node instanceof DynamicObject ? ((DynamicObject) node).getPkValue() : node);
        } else if (node != null) {
            collect(((DynamicObject) node).get(path[depth]), path, depth + 1, found);
        }
    }
}
