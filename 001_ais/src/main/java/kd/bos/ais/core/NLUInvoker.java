package kd.bos.ais.core;

import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.BillSearchParam;
import kd.bos.form.IPageCache;

public class NLUInvoker {
    public static NLUInvoker get() { throw new UnsupportedOperationException("todo"); }
    public BillSearchParam routeAndParseFilter(BillForm billForm, String text, long ts, IPageCache pageCache) { throw new UnsupportedOperationException("todo"); }
    public BillSearchParam routeAndParseFilter(BillForm billForm, String text, long ts, IPageCache pageCache, boolean flag) { throw new UnsupportedOperationException("todo"); }
    public String spellCorrection(String type, String text) { throw new UnsupportedOperationException("todo"); }
    public BillSearchParam doNL2sql(String entityNumber, String text) { throw new UnsupportedOperationException("todo"); }
}
