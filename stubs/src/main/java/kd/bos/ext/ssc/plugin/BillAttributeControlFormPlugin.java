// Stand-in for the shared-service platform's plug-in that applies a task type's field settings to
// a bill shown inside a task page; the stand-in bill pages have no field settings to apply.
package kd.bos.ext.ssc.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class BillAttributeControlFormPlugin extends AbstractFormPlugin {
}
