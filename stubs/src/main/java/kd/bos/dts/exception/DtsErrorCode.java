// Stand-in for the host platform: error codes of the data sync.
package kd.bos.dts.exception;

import kd.bos.exception.ErrorCode;

public class DtsErrorCode {

    public static final ErrorCode dtserror = new ErrorCode("dts.error", "data sync error");
    public static final ErrorCode ioError = new ErrorCode("dts.ioError", "data sync io error");
}
