package kd.bos.ais.core;

import kd.bos.form.IPageCache;

public class WordTokenizer {
    public static WordTokenizer get() { throw new UnsupportedOperationException("todo"); }
    public String[] tokenize(String text, IPageCache pageCache) { throw new UnsupportedOperationException("todo"); }
}
