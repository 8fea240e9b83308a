// Stand-in for the host platform: a field of an entity, as named in change events.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
