// Stand-in for the host platform: a page plug-in, as the type that callbacks name.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
