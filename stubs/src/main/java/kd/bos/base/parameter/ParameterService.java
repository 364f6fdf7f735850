// Stand-in for the host platform: system-wide parameters.
package kd.bos.base.parameter;

public class ParameterService {

    private static volatile boolean supportNewPortal;

    public static boolean isSupportNewPortal() {
        return supportNewPortal;
    }

    public static void setSupportNewPortal(boolean supportNewPortal) {
        ParameterService.supportNewPortal = supportNewPortal;
    }
}
