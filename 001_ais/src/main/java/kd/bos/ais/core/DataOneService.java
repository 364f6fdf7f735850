package kd.bos.ais.core;

import java.util.List;

import kd.bos.ais.model.dataone.DataOneMessageVO;

public class DataOneService {
    public static DataOneService get() { throw new UnsupportedOperationException("todo"); }
    public void postData(List<DataOneMessageVO> msgVOList) { throw new UnsupportedOperationException("todo"); }
}
