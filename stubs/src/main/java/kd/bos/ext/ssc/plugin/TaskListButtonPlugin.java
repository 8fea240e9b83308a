// Stand-in for the shared-service platform's task list plug-in base: the toolbar handling of task
// lists; it adds nothing that this project's lists rely on.
package kd.bos.ext.ssc.plugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class TaskListButtonPlugin extends AbstractListPlugin {
}
