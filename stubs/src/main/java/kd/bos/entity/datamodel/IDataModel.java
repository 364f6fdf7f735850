// Stand-in for the host platform: the field values of an open form.
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String name);

    void setValue(String name, Object value);

    void beginInit();

    void endInit();
}
