// Stand-in for the host platform: a container split into panels that can be hidden.
package kd.bos.form.control;

import java.util.EnumSet;
import java.util.Set;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {

    private final Set<SplitDirection> hiddenPanels = EnumSet.noneOf(SplitDirection.class);

    public void hidePanel(SplitDirection direction, boolean hide) {
        if (hide) {
            hiddenPanels.add(direction);
        } else {
            hiddenPanels.remove(direction);
        }
    }

    /**
     * Stand-in only: whether the panel is hidden.
     */
    public boolean isPanelHidden(SplitDirection direction) {
        return hiddenPanels.contains(direction);
    }
}
