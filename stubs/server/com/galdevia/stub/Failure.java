// 桩服务器的一部分：代替应用的各个服务器。
package com.galdevia.stub;

/**
 * 处理器中的业务错误。StubServer 捕获后以 HTTP 200 回复 {"errno":errno,"errmsg":message}，
 * 这正是 Module2.resolveErrorCode 读取的格式。
 */
public class Failure extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public final int errno;

    public Failure(int errno, String errmsg) {
        super(errmsg);
        this.errno = errno;
    }
}
