/*
 * Callback base for responses that arrive as a plain String; progress updates are ignored by
 * default.
 */
package com.melvira.netlibrary.netLib.response;

/**
 * 返回字符串
 */
public abstract class StrResponseHandler implements IResponseHandler {

    /**
     * 请求成功处理程序
     *
     * @param code
     * @param response
     */
    public abstract void onSuccess(int code, String response);

    /**
     * Empty, so subclasses implement only the result callbacks.
     */
    @Override
    public void onProgress(long currentBytes, long totalBytes) {

    }
}
