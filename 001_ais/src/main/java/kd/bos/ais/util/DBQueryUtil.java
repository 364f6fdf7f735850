/*
 * Maps entity type numbers to the fid of their business app by joining the entity metadata table
 * to the app table on the meta route. The single-number overload wraps the array version and
 * returns null when no row matches.
 */
package kd.bos.ais.util;

import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBQueryUtil {

    public static Map<String, String> queryBizAppFidByTypeNumber(String[] typeNumbers) {
        Map<String, String> result = new HashMap<>(typeNumbers.length);
        // An empty array returns at once, because an IN () clause would not be valid SQL.
        if (typeNumbers.length == 0) {
            return result;
        }
        SqlParameter[] params = new SqlParameter[typeNumbers.length];
        for (int i = 0; i < typeNumbers.length; i++) {
            params[i] = new SqlParameter("fnumber", Types.VARCHAR, typeNumbers[i]);
        }
        // There is one placeholder per number, so three numbers give IN (?,?,?).
        String sql = "SELECT e.fnumber, a.fid FROM t_meta_entityobject e INNER JOIN t_meta_bizapp a ON a.fnumber = e.fbizappid WHERE e.fnumber IN ("
                + String.join(",", Collections.nCopies(typeNumbers.length, "?")) + ")";
        return DB.query(DBRoute.meta, sql, params, rs -> {
            while (rs.next()) {
                result.put(rs.getString(1), rs.getString(2));
            }
            return result;
        });
    }

    public static String queryBizAppFidByTypeNumber(String typeNumber) {
        return queryBizAppFidByTypeNumber(new String[]{typeNumber}).get(typeNumber);
    }
}
