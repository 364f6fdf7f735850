package kd.bos.ais.core.sync;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;

public class MenuClickLogService {
    public static List<Object> getLastMenu(IPageCache pageCache) { throw new UnsupportedOperationException("todo"); }
    public static List<Object> getLastMenu(RequestContext rc, int limit) { throw new UnsupportedOperationException("todo"); }
}
