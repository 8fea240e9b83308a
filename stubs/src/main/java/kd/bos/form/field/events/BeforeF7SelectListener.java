// Stand-in for the host platform: whom the opening of a basedata field's F7 is told.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent);
}
