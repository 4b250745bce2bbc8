// Stand-in for the framework's logic exception: code 500, naming the failed logic and keeping its cause.
package com.af.v4.system.common.core.exception;

public class LogicException extends ServiceException {

    public LogicException(Exception ex, String logicName, String logicParams, String logicPath) {
        super("业务逻辑执行失败: " + logicName + "，路径: " + logicPath + "，参数: " + logicParams
                + "，原因: " + ex.getMessage(), 500);
        initCause(ex);
    }
}
