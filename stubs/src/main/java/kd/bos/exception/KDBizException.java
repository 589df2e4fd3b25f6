// Stand-in for the host platform: business exception with a plain message.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("biz_error", message));
    }
}
