/*
 * Stand-in of the platform's API, not its code: a lookup field. The fire methods are the host's: the user
 * opens the lookup's list, or the detail of its value, and the listeners run in the order they were added.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> selectListeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        selectListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        for (BeforeF7SelectListener listener : selectListeners) {
            listener.beforeF7Select(event);
        }
    }

    public void fireBeforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        for (BeforeF7ViewDetailListener listener : viewDetailListeners) {
            listener.beforeF7ViewDetail(event);
        }
    }
}
