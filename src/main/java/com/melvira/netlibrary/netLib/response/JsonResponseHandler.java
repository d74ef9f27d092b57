/*
 * Callback base for responses that arrive as a JSONObject; progress updates are ignored by
 * default.
 */
package com.melvira.netlibrary.netLib.response;

import org.json.JSONObject;

/**
 * json 返回
 */
public abstract class JsonResponseHandler implements IResponseHandler {

    /**
     * 请求成功
     *
     * @param code
     * @param response
     */
    public abstract void onSuccess(int code, JSONObject response);

    /**
     * Empty, so subclasses implement only the result callbacks.
     */
    @Override
    public void onProgress(long currentBytes, long totalBytes) {

    }
}
