package kd.bos.ais.core;

import kd.bos.ais.model.SearchResponse;

public class UserInfoService {
    public static UserInfoService get() { throw new UnsupportedOperationException("todo"); }
    public SearchResponse getUserInfo() { throw new UnsupportedOperationException("todo"); }
}
