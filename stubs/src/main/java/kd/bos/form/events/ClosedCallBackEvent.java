/* Stand-in of the platform's API, not its code: a form opened by this one was closed. */
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {

    public ClosedCallBackEvent(Object source) {
        super(source);
    }
}
