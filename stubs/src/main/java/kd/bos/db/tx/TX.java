// Stand-in for the host platform: transactions; requiresNew opens its own connection, committed when its handle closes.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.host.Platform;

public class TX {

    static final ThreadLocal<Deque<Connection>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew(String name) {
        Connection c = Platform.connection();
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        OPEN.get().push(c);
        return new TXHandle(c);
    }

    public static Connection current() {
        return OPEN.get().peek();
    }
}
