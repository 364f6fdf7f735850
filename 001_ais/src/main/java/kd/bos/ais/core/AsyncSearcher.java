package kd.bos.ais.core;

import java.util.function.Supplier;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class AsyncSearcher {
    public static AsyncSearcher get() { throw new UnsupportedOperationException("todo"); }
    public void search(IFormView view, IPageCache pageCache, Supplier<Object> task) { throw new UnsupportedOperationException("todo"); }
}
