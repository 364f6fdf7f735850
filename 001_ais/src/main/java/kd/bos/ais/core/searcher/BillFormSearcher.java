package kd.bos.ais.core.searcher;

import java.util.List;
import java.util.Map;

import org.elasticsearch.search.builder.SearchSourceBuilder;

import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.searcher.ESQueryParam;

public class BillFormSearcher {
    public static BillFormSearcher get() { throw new UnsupportedOperationException("todo"); }
    public Map<String, Long> countByEntityNumber(List<String> entityNumbers) { throw new UnsupportedOperationException("todo"); }
    public List<ESQueryParam> getFastResultQueryParam(List<BillForm> billForms, String[] keywords) { throw new UnsupportedOperationException("todo"); }
    public List<ESQueryParam> getFullResultQueryParam(List<BillForm> billForms, String[] keywords) { throw new UnsupportedOperationException("todo"); }
    public SearchSourceBuilder createBuilder(List<ESQueryParam> params) { throw new UnsupportedOperationException("todo"); }
    public Map<String, String> getEsInfo() { throw new UnsupportedOperationException("todo"); }
}
