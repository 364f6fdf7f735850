/*
 * Reports the current user's id, number and name as the user-info area of a search response. The
 * user table is queried by the user id from the request context.
 */
package kd.bos.ais.core;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ais.model.AreaEnum;
import kd.bos.ais.model.SearchResponse;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 当前用户信息（名称取当前语言）
 */
public class UserInfoService {

    private static class Holder {
        private static final UserInfoService instance = new UserInfoService();
    }

    public static UserInfoService get() {
        return Holder.instance;
    }

    public SearchResponse getUserInfo() {
        RequestContext rc = RequestContext.get();
        // queryOne gives null when no user row has this id, and the fallbacks below handle that
        // case.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,name",
                new QFilter[]{new QFilter("id", "=", rc.getCurrUserId())});
        Map<String, Object> data = new HashMap<>();
        data.put("id", rc.getCurrUserId());
        // If no user row is found, the request context's user name is used as the number.
        data.put("number", user == null ? rc.getUserName() : user.getString("number"));
        // A user found with a null name also falls back to the context user name.
        data.put("name", user == null || user.getString("name") == null ? rc.getUserName() : user.getString("name"));
        return new SearchResponse(AreaEnum.UserInfo.name(), data);
    }
}
