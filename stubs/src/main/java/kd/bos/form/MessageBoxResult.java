// Stand-in for the host platform: the button a person pressed in a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
