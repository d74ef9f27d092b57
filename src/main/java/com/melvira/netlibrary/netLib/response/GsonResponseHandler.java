/*
 * Base callback for responses delivered as an object of the subclass's type argument; the
 * constructor captures that type and getType exposes it.
 */
package com.melvira.netlibrary.netLib.response;

import android.util.Log;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * gson  请求成功返回
 */
public abstract class GsonResponseHandler<T> implements IResponseHandler {

    public abstract void onSuccess(int statusCode, T object);//请求成功并转换了泛型，推荐使用
    public abstract void onMessage(int statusCode, String message);

    Type mType;
    /**
     * Needs a subclass that fixes T, e.g. new GsonResponseHandler<List<String>>() {...}; a raw
     * subclass has a plain Class superclass and throws.
     */
    public GsonResponseHandler() {
        Type superClass = getClass().getGenericSuperclass();
        if (superClass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }

        ParameterizedType parameterized = (ParameterizedType) superClass;
        mType = $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
        Log.d("niubility","mType  : = "+mType);
    }

    public final Type getType() {
        return mType;
    }

    /**
     * Progress updates are ignored unless overridden.
     */
    @Override
    public void onProgress(long currentBytes, long totalBytes) {

    }
}
