// Stand-in for the host platform: the platform's own error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
}
