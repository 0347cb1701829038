// 桩服务器的一部分：代替应用的各个服务器。
package com.galdevia.stub;

/**
 * Module2 读取的应答信封：{"errno":0,"errmsg":"..."}，模块自己的字段与 errno、errmsg 放在同一层。
 */
public final class Reply {
    private Reply() {
    }

    /** 成功的信封，调用者可继续 put 模块字段，最后 toString() 返回 */
    public static Json.Obj ok(String errmsg) {
        return new Json.Obj().put("errno", 0).put("errmsg", errmsg);
    }

    /** 失败的信封文本 */
    public static String error(int errno, String errmsg) {
        return new Json.Obj().put("errno", errno).put("errmsg", errmsg).toString();
    }
}
