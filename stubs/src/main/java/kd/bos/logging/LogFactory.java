// Stand-in for the host platform: loggers printing to stderr (warn/error always, info with -Dkd.log.info=true).
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new StdErrLog(cls.getSimpleName());
    }

    private static final class StdErrLog implements Log {

        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        public void info(String msg) {
            if (Boolean.getBoolean("kd.log.info")) {
                print("INFO", msg, null);
            }
        }

        public void info(String format, Object... args) {
            if (Boolean.getBoolean("kd.log.info")) {
                print("INFO", format(format, args), null);
            }
        }

        public void warn(String msg) {
            print("WARN", msg, null);
        }

        public void warn(String format, Object... args) {
            print("WARN", format(format, args), null);
        }

        public void warn(String msg, Throwable t) {
            print("WARN", msg, t);
        }

        public void warn(Throwable t) {
            print("WARN", String.valueOf(t), t);
        }

        public void error(String msg) {
            print("ERROR", msg, null);
        }

        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }

        private void print(String level, String msg, Throwable t) {
            System.err.println(level + " " + name + " - " + msg + (t == null ? "" : " : " + t));
            if (t != null && ("ERROR".equals(level) || Boolean.getBoolean("kd.log.info"))) {
                t.printStackTrace();
            }
        }

        private static String format(String format, Object[] args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(format, from, at).append(arg);
                from = at + 2;
            }
            return sb.append(format.substring(from)).toString();
        }
    }
}
