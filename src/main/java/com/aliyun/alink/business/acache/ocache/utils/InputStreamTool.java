/*
 * Turns an input stream into a UTF-8 string or a decoded Bitmap. Read failures on the text path
 * are printed and give null, while the bitmap path hands the stream straight to BitmapFactory.
 * readAsString never closes the stream, so the caller keeps ownership of it.
 */
package com.aliyun.alink.business.acache.ocache.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 输入流工具类
 * */
public class InputStreamTool {


    /**
     * 获取输入流的文本内容
     *
     * @param in 输入流对象
     * @return 文本内容
     * */
    public String readAsString(InputStream in) {
        String result = null;

        try {
            // Read until the end of the stream, since available() only reports the bytes ready
            // now.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                data.write(buffer, 0, count);
            }
            // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
            // character split across two 1024-byte reads still decodes correctly.
            result = data.toString("utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Decodes with no padding output and default options.
     */
    public Bitmap readAsBitmap(InputStream in) {
        return readAsBitmap(in, null, null);
    }

    public Bitmap readAsBitmap(InputStream in, Rect padding, BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(in, padding, options);
    }
}
