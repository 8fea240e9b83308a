// Stand-in for the host platform: how a confirm's listener is named (a plug-in class).
package kd.bos.form;

public enum MessageCallBackType {
    Plugin
}
