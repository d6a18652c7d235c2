/*
 * Stand-in of the platform's database, not its code: the rows of each entity, read from a JSON file
 * { "entity": [ rows ] }. Objects become rows, arrays collections of rows, whole numbers Long, other
 * numbers BigDecimal, and yyyy-MM-dd texts dates. A row that refers to another holds { "id": ... }.
 */
package formhost;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Map<String, List<DynamicObject>> ROWS = new HashMap<>();

    private Store() {
    }

    public static void load(String file) throws IOException {
        ROWS.clear();
        JsonNode root = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).readTree(new File(file));
        for (Map.Entry<String, JsonNode> entity : root.properties()) {
            for (DynamicObject row : (DynamicObjectCollection) read(entity.getKey(), entity.getValue())) {
                add(entity.getKey(), row);
            }
        }
    }

    private static Object read(String name, JsonNode node) {
        if (node.isObject()) {
            DynamicObject row = new DynamicObject();
            for (Map.Entry<String, JsonNode> field : node.properties()) {
                row.set(field.getKey(), read(field.getKey(), field.getValue()));
            }
            return row;
        }
        if (node.isArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(name);
            for (JsonNode item : node) {
                rows.add((DynamicObject) read(name, item));
            }
            return rows;
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        if (node.isTextual() && DATE.matcher(node.textValue()).matches()) {
            return date(node.textValue());
        }
        return node.isTextual() ? node.textValue() : null;
    }

    /** A yyyy-MM-dd date, at the start of that day. */
    static Date date(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static void add(String entityName, DynamicObject row) {
        ROWS.computeIfAbsent(entityName, name -> new ArrayList<>()).add(row);
    }

    /** Keeps a bill, giving it a new id the first time; returns its id. */
    public static Object save(String entityName, DynamicObject row) {
        if (row.getPkValue() == null) {
            row.set("id", ORM.create().genLongIds(entityName, 1)[0]);
        } else {
            ROWS.getOrDefault(entityName, new ArrayList<>()).remove(row);
        }
        add(entityName, row);
        return row.getPkValue();
    }

    /** The rows of an entity that pass every filter, sorted by "field [asc|desc], ..." when an order is given. */
    public static DynamicObject[] query(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : ROWS.getOrDefault(entityName, new ArrayList<>())) {
            boolean passes = true;
            for (QFilter filter : filters) {
                passes = passes && filter.test(row);
            }
            if (passes) {
                found.add(row);
            }
        }
        if (orderBy != null) {
            Comparator<DynamicObject> order = (a, b) -> 0;
            for (String term : orderBy.split(",")) {
                String[] words = term.trim().split("\\s+");
                Comparator<DynamicObject> byField = Comparator.comparing(row -> row.get(words[0]),
                        Comparator.nullsFirst(Store::compare));
                order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
            }
            found.sort(order);
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** Numbers compare by value, values of one kind by their own order, anything else by its text. */
    @SuppressWarnings("unchecked")
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
