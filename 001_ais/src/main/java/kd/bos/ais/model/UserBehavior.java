/*
 * Event record stamped with the current user, account, tenant and trace from a RequestContext plus
 * a time, carrying event_id, event_name and a payload in var. newDefault fills the context fields,
 * and the caller sets the event fields through their setters. var is typed Object, so any payload
 * fits, such as one of the nested types. The nested classes form a small hierarchy in which
 * QuickResult and InputBehavior both extend SearchResult with extra flags.
 */
package kd.bos.ais.model;

import kd.bos.context.RequestContext;

public class UserBehavior {

    /**
     * Fields use underscore names and the getters follow them, e.g. getEvent_id, so JavaBeans
     * introspection sees properties such as event_id.
     */
    private String event_id;
    private String event_name;
    private long user_id;
    private String user_name;
    private String account_id;
    private String tenant_id;
    private String trace_id;
    private long time;
    private Object var;

    /**
     * Copies user id, user name, account id, tenant id and trace id from rc, and sets time to
     * System.currentTimeMillis(). event_id, event_name and var stay null for the caller to set.
     * These context fields have no setters, so within this class only newDefault assigns them, and
     * a plain new UserBehavior() leaves them null or 0.
     */
    public static UserBehavior newDefault(RequestContext rc) {
        UserBehavior b = new UserBehavior();
        b.user_id = rc.getCurrUserId();
        b.user_name = rc.getUserName();
        b.account_id = rc.getAccountId();
        b.tenant_id = rc.getTenantId();
        b.trace_id = rc.getTraceId();
        b.time = System.currentTimeMillis();
        return b;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public String getEvent_name() {
        return event_name;
    }

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }

    public long getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getAccount_id() {
        return account_id;
    }

    public String getTenant_id() {
        return tenant_id;
    }

    public String getTrace_id() {
        return trace_id;
    }

    public long getTime() {
        return time;
    }

    public Object getVar() {
        return var;
    }

    public void setVar(Object var) {
        this.var = var;
    }

    /**
     * Base payload of keyword, search_type and two boolean flags, which default to false when
     * unset.
     */
    public static class SearchResult {
        private String keyword;
        private boolean isvoice_input;
        private String search_type;
        private boolean hassemantic_searchresult;

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public boolean getIsvoice_input() {
            return isvoice_input;
        }

        public void setIsvoice_input(boolean isvoice_input) {
            this.isvoice_input = isvoice_input;
        }

        public String getSearch_type() {
            return search_type;
        }

        public void setSearch_type(String search_type) {
            this.search_type = search_type;
        }

        public boolean getHassemantic_searchresult() {
            return hassemantic_searchresult;
        }

        public void setHassemantic_searchresult(boolean hassemantic_searchresult) {
            this.hassemantic_searchresult = hassemantic_searchresult;
        }
    }

    /**
     * Adds from_history to the SearchResult fields; it defaults to false.
     */
    public static class QuickResult extends SearchResult {
        private boolean from_history;

        public boolean getFrom_history() {
            return from_history;
        }

        public void setFrom_history(boolean from_history) {
            this.from_history = from_history;
        }
    }

    /**
     * Adds two boolean flags and a cost to the SearchResult fields.
     */
    public static class InputBehavior extends SearchResult {
        private boolean from_list_controller;
        private boolean hasquick_searchresult;
        /**
         * Boxed Integer, so a cost that was never set is null rather than 0.
         */
        private Integer cost;

        public boolean getFrom_list_controller() {
            return from_list_controller;
        }

        public void setFrom_list_controller(boolean from_list_controller) {
            this.from_list_controller = from_list_controller;
        }

        public boolean getHasquick_searchresult() {
            return hasquick_searchresult;
        }

        public void setHasquick_searchresult(boolean hasquick_searchresult) {
            this.hasquick_searchresult = hasquick_searchresult;
        }

        public Integer getCost() {
            return cost;
        }

        public void setCost(Integer cost) {
            this.cost = cost;
        }
    }
}
