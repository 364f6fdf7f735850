package kd.bos.ais.core;

import kd.bos.ais.model.AsrInfoModel;

public class AsrAuthorizer {
    public static AsrAuthorizer get() { throw new UnsupportedOperationException("todo"); }
    public AsrInfoModel getAuthInfo() { throw new UnsupportedOperationException("todo"); }
}
