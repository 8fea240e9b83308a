// Stand-in for the host platform: the answer a person gave in a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
