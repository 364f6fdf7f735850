// Stand-in for the host platform: runs SQL with its parameters on the H2 database (inside the thread's TX when one is open).
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Platform;

public class DB {

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return execute(sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i].getValue();
        }
        return execute(sql, values, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return execute(sql, params == null ? new Object[0] : params, handler);
    }

    public static int update(DBRoute route, String sql, Object... params) {
        return execute(sql, params == null ? new Object[0] : params, null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T execute(String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection tx = TX.current();
        try {
            Connection c = tx != null ? tx : Platform.connection();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                if (handler == null) {
                    return (T) Integer.valueOf(ps.executeUpdate());
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } finally {
                if (tx == null) {
                    c.close();
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage() + " [" + sql + "]");
        }
    }
}
