/* Stand-in of the platform's API, not its code: listens before a lookup's list opens. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
