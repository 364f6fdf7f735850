// Stand-in for the host platform: full-text index naming and error text.
package kd.bos.fulltext.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.context.RequestContext;

public class CommonUtil {

    public static String getIndexNamePrefix(String region) {
        return ("fulltext_" + region + "_" + RequestContext.get().getAccountId()).toLowerCase();
    }

    public static String getStackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
