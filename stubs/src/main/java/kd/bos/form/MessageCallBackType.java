// Stand-in for the host platform: how a confirm names whom to call back (a plug-in by class name).
package kd.bos.form;

public enum MessageCallBackType {
    Plugin
}
