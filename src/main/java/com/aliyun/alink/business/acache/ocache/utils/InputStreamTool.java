package com.aliyun.alink.business.acache.ocache.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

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
        // Null is returned only when reading throws; an empty stream gives "".
        String result = null;

        try {
            // available() is used as the total length, so only the bytes the stream reports as
            // ready are read.
            int size = in.available();
            byte[] data = new byte[size];
            int offset = 0;
            while (offset < size) {
                offset += in.read(data, offset, size - offset);
            }
            // Decoded as UTF-8, the same encoding FileTool uses.
            result = new String(data, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public Bitmap readAsBitmap(InputStream in) {
        return readAsBitmap(in, null, null);
    }

    /**
     * padding and options are passed straight to BitmapFactory; null means its defaults, and a
     * null result means the data could not be decoded.
     */
    public Bitmap readAsBitmap(InputStream in, Rect padding, BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(in, padding, options);
    }
}
