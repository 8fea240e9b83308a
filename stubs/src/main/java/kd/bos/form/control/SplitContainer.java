// Stand-in for the host platform: a container split into panels that can be hidden.
package kd.bos.form.control;

import java.util.EnumSet;
import java.util.Set;

public class SplitContainer extends Control {

    private final Set<SplitDirection> hidden = EnumSet.noneOf(SplitDirection.class);

    public void hidePanel(SplitDirection direction, boolean hide) {
        if (hide) {
            hidden.add(direction);
        } else {
            hidden.remove(direction);
        }
    }

    /**
     * Stand-in only: whether the panel is hidden.
     */
    public boolean isPanelHidden(SplitDirection direction) {
        return hidden.contains(direction);
    }
}
