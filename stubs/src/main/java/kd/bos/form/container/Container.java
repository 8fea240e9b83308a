// Stand-in for the host platform: a container of controls (a toolbar); controls may be inserted
// and deleted while the page is open.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Map<String, Object>> items = new ArrayList<>();

    public void insertControls(int index, List<Map<String, Object>> controls) {
        items.addAll(Math.min(index, items.size()), controls);
    }

    public void deleteControls(String... keys) {
        items.removeIf(item -> Arrays.asList(keys).contains(item.get("key")));
    }

    /**
     * Stand-in only: the keys of the controls inserted, in order.
     */
    public List<Object> getItemKeys() {
        List<Object> keys = new ArrayList<>();
        items.forEach(item -> keys.add(item.get("key")));
        return keys;
    }
}
