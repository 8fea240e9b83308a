// Stand-in for the host platform: the registry of control types; the stand-in page creates
// controls from forms.properties, so registering needs nothing.
package kd.bos.form;

public final class ControlTypes {

    private ControlTypes() {
    }

    public static void register(Class<?> type) {
    }
}
