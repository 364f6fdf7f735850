// Stand-in for the host platform: the type of an entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
}
