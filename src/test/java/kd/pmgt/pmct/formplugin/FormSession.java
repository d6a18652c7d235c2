package kd.pmgt.pmct.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import formhost.Console;
import formhost.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The settlement form opened by the console's host on the sample data, as a user meets it: commands in,
 * what the form printed and what its model holds out.
 */
final class FormSession {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Console console;

    FormSession() throws Exception {
        Store.load("stubs/sample-data.json");
        console = new Console("pmct_incontract_settle", new PrintStream(printed, true, "UTF-8"));
    }

    /** Runs the commands; returns what they printed. */
    String run(String... commands) {
        int from = printed.size();
        for (String command : commands) {
            console.run(command);
        }
        return new String(printed.toByteArray(), from, printed.size() - from, StandardCharsets.UTF_8);
    }

    /** The printed line that starts with the prefix, e.g. "disabled:". */
    String line(String prefix) {
        for (String line : run("show").split("\n")) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    Object value(String field, int row) {
        return console.model.getValue(field, row);
    }

    /** A lookup field's id, or null. */
    Object id(String field, int row) {
        DynamicObject value = (DynamicObject) value(field, row);
        return value == null ? null : value.getPkValue();
    }

    /** A decimal field as plain text, e.g. "3000", or null. */
    String amount(String field, int row) {
        BigDecimal value = (BigDecimal) value(field, row);
        return value == null ? null : value.stripTrailingZeros().toPlainString();
    }

    int rows(String entry) {
        return console.model.getEntryRowCount(entry);
    }
}
