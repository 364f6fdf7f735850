package kd.bos.ais.core.db;

import java.util.List;

import kd.bos.ais.model.action.ShowAppMenuParam;
import kd.bos.ais.model.action.ShowBillFormParam;
import kd.bos.ais.model.action.ShowBillListByFilterParam;
import kd.bos.ais.model.action.ShowBillListByPkidParam;
import kd.bos.ais.model.action.ShowQingCardParam;
import kd.bos.form.IPageCache;

public class SearchActionParamCache {
    public static ShowAppMenuParam getShowAppMenuParam(IPageCache pageCache, String uuid) { throw new UnsupportedOperationException("todo"); }
    public static ShowBillListByFilterParam getShowBillListByFilterParam(IPageCache pageCache, String uuid) { throw new UnsupportedOperationException("todo"); }
    public static void setShowBillListByFilterParam(IPageCache pageCache, String uuid, ShowBillListByFilterParam param) { throw new UnsupportedOperationException("todo"); }
    public static ShowBillListByPkidParam getShowBillListByPkidParam(IPageCache pageCache, String uuid) { throw new UnsupportedOperationException("todo"); }
    public static String getShowQingCardParam(IPageCache pageCache, String key) { throw new UnsupportedOperationException("todo"); }
    public static List<ShowQingCardParam> getShowQingCardListParam(IPageCache pageCache, String key) { throw new UnsupportedOperationException("todo"); }
    public static ShowBillFormParam getShowBillFormParam(IPageCache pageCache, String uuid) { throw new UnsupportedOperationException("todo"); }
}
