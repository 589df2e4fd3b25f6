/*
 * Carries the outcome of an operation as a code, a message and an untyped payload, which getData
 * returns cast to the caller's type parameter.
 */
package kd.scm.pds.common.entity;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 执行结果：结果编码（ResultEnums）、提示信息与返回数据
 */
@SdkPublic
public class Result<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String message;
    private Object data;

    public Result() {
    }

    /**
     * The data is taken as Object so callers can pass a value of any type; getData casts it back.
     */
    public Result(String code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    public T getData() {
        // The cast is unchecked, so a wrong T only shows up as a ClassCastException where the
        // caller uses the returned value.
        return (T) data;
    }
}
