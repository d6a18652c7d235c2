/* Stand-in of the platform's API, not its code: listens before the detail of a lookup's value opens. */
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {

    void beforeF7ViewDetail(BeforeF7ViewDetailEvent event);
}
