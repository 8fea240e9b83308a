// Stand-in for the host platform: a reference (basedata) field's metadata
// (forms.properties "field.<field>.ref").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp implements IDataEntityProperty {

    private final String name;

    public BasedataProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The stand-in checks no required fields on save, so the flag is not kept.
     */
    public void setMustInput(boolean mustInput) {
    }
}
