package kd.bos.ais.core.db;

import java.util.List;

import kd.bos.ais.model.BillForm;

public class SearchEntityUserCache {
    public static SearchEntityUserCache get() { throw new UnsupportedOperationException("todo"); }
    public void removeAllCache() { throw new UnsupportedOperationException("todo"); }
    public List<BillForm> doGetSearchableBillForm() { throw new UnsupportedOperationException("todo"); }
    public List<BillForm> getSearchableBillForm() { throw new UnsupportedOperationException("todo"); }
}
