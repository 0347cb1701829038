// 桩服务器的一部分：代替应用的各个服务器（adsec.app.example、service.example、api.example 等）。
package com.galdevia.stub;

/**
 * 一个模块的服务端处理器。StubServer 按主机名和 c 参数找到它，把请求交给它，
 * 它返回的字符串原样作为应答体（一般是 Reply.ok(...) 拼成的 JSON）。
 * 出错时抛出 Failure，StubServer 会写成 {"errno":..,"errmsg":..}。
 */
public interface Handler {
    String handle(Request r) throws Exception;
}
