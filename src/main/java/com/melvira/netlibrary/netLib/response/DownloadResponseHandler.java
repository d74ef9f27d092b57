package com.melvira.netlibrary.netLib.response;

import java.io.File;

/**
 * 下载返回
 */
public abstract class DownloadResponseHandler implements IResponseHandler {

    /**
     * 下载成功
     *
     * @param statusCode
     * @param file
     */
    public abstract void onFinish(int statusCode, File file);

    /**
     * 下载失败
     *
     * @param error
     */
    public abstract void onFailure(String error);
}
