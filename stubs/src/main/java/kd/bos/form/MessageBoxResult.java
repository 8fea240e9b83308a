// Stand-in for the host platform: a person's answer to a confirm box (OK comes back as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
