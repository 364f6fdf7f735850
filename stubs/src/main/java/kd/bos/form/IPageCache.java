// Stand-in for the host platform: string values kept per open page.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
