// Stand-in for the host platform: a page plug-in as callers hand it on (to be called back).
package kd.bos.form.plugin;

public interface IFormPlugin {
}
