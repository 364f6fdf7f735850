/*
 * Runs search tasks off the caller's thread and pushes each non-null result into the page's
 * search-result custom control. The single shared instance owns a pool of four daemon threads, so
 * at most four searches run at once and the others wait in the pool's queue. Daemon threads do not
 * keep the JVM alive.
 */
package kd.bos.ais.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import kd.bos.ais.util.Constants;
import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 搜索在线程池中执行，完成后把结果发给结果页的搜索结果控件
 */
public class AsyncSearcher {

    private static final Log log = LogFactory.getLog(AsyncSearcher.class);

    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "ais-async-search");
        t.setDaemon(true);
        return t;
    });

    private static class Holder {
        private static final AsyncSearcher instance = new AsyncSearcher();
    }

    public static AsyncSearcher get() {
        return Holder.instance;
    }

    public void search(IFormView view, IPageCache pageCache, Supplier<Object> task) {
        // The request context is captured on the caller's thread and reinstalled in the worker, so
        // the task runs with the same request context.
        RequestContext rc = RequestContext.get();
        executor.execute(() -> {
            RequestContext.set(rc);
            try {
                Object result = task.get();
                // A null result leaves the control unchanged.
                if (result != null) {
                    CustomControl control = view.getControl(Constants.KEY_SEARCH_RESULT_CTRL);
                    control.setData(result);
                }
            } catch (Exception e) {
                log.warn("ais--异步搜索遇到问题：" + e.getMessage(), e);
            }
        });
    }
}
