// Stand-in for the host platform: a field referring to several rows (rows of fbasedataid).
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
