/*
 * Turns any throwable into an unchecked exception and peels such wrappers off again. wrapException
 * passes runtime exceptions through, unwraps reflective InvocationTargetException layers and wraps
 * everything else in ExceptionWrapper, whose message falls back to a shortened class name.
 * unwrapException walks the cause chain back through those same two wrapper types.
 */
package com.solrifen.emap.base.core;

import java.lang.reflect.InvocationTargetException;

import self.micromagic.util.StringTool;

/**
 * 异常对象包装类.
 * 用于将受检异常转换为运行时异常，或者解析反射产生的异常.
 *
 */
public class ExceptionWrapper
        extends RuntimeException {
    private static final long serialVersionUID = -7411476021171997195L;
    private static final String EXCEPTION_SUFFIX = "Exception";
    public ExceptionWrapper(Throwable cause) {
        super(makeMessage(cause), cause);
    }

    /**
     * With no message, the simple class name is used minus a trailing "Exception", so an
     * IOException without a message yields "IO".
     */
    public static String makeMessage(Throwable cause) {
        String msg = (cause == null ? "null" : cause.getMessage());
        if (StringTool.isEmpty(msg)) {
            String className = cause.getClass().getSimpleName();
            msg = className.endsWith(EXCEPTION_SUFFIX) ? className.substring(0, className.length() - EXCEPTION_SUFFIX.length()) : className;
        }
        return msg;
    }

    /**
     * 包装异常对象, 对于已经可以直接抛出的异常, 不作处理, 否则都包装成<code>ExceptionWrapper</code>.
     * @param ex 需要包装的异常
     * @return 包装后的异常
     * @see #unwrapException(java.lang.Throwable)
     */
    public static RuntimeException wrapException(Throwable ex) {
        if (ex instanceof RuntimeException) {
            return (RuntimeException) ex;
        }
        if (ex instanceof InvocationTargetException) {
            // Recurses on the target, so a runtime target is returned as it is and a checked one
            // is wrapped exactly once.
            return wrapException(((InvocationTargetException) ex).getTargetException());
        }
        return new ExceptionWrapper(ex);
    }

    /**
     * 从多层的包装异常中解析得到实际的异常类.
     * @param ex 需要解析的异常
     * @return 解析后得到的异常类
     * @see #wrapException(java.lang.Throwable)
     */
    public static Throwable unwrapException(Throwable ex) {
        if (ex instanceof ExceptionWrapper || ex instanceof InvocationTargetException) {
            Throwable tmp = ex.getCause();
            // A wrapper with no cause is returned itself.
            return tmp != null ? unwrapException(tmp) : ex;
        }
        return ex;
    }

    public static void checkThrowable(Throwable err) {
        if (err instanceof OutOfMemoryError) {
            throw (OutOfMemoryError) err;
        }
    }

}
