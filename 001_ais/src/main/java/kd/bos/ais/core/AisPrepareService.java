package kd.bos.ais.core;

public class AisPrepareService {
    public static void prepare() { throw new UnsupportedOperationException("todo"); }
}
