// Stand-in for the report centre service reached through DispatchServiceHelper (cloud "bos", app "qing").
package kd.bos.host;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QingSearchService {

    public String searchCards(String text, int limit) {
        return search("t_qing_card", text, limit, "id", "name", "config");
    }

    public String searchMenus(String text, int limit) {
        return search("t_qing_menu", text, limit, "id", "name", "appId", "appName", "formId", "params");
    }

    private String search(String table, String text, int limit, String... keys) {
        JSONArray result = new JSONArray();
        for (Map<String, Object> row : Platform.query("select * from " + table + " where fname like ? order by fid",
                "%" + text + "%")) {
            if (result.size() >= limit) {
                break;
            }
            JSONObject item = new JSONObject(true);
            for (String key : keys) {
                item.put(key, row.get("f" + key.toLowerCase()));
            }
            result.add(item);
        }
        return result.toJSONString();
    }
}
