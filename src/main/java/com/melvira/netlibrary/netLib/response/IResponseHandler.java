package com.melvira.netlibrary.netLib.response;

/**
 * 返回接口 处理程序
 */
public interface IResponseHandler {

    /**
     * 进度
     *
     * @param currentBytes
     * @param totalBytes
     */
    void onProgress(long currentBytes, long totalBytes);

    /**
     * 请求失败
     *
     * @param error_code
     * @param error_msg
     */
    void onFailure(int error_code, String error_msg);

    /**
     * 请求完成
     *
     * @param error_code
     */
    void onFinish(int error_code);
}
