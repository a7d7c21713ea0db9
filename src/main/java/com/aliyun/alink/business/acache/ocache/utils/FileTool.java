/*
 * Reads a file into a UTF-8 string, writes a string to a file as UTF-8, and deletes files or whole
 * directory trees. Each public method checks its argument first and does nothing when the file is
 * null, missing or of the wrong kind, returning null or false where it has a result. I/O failures
 * are printed and swallowed rather than thrown, so callers learn of failure only from a null
 * result, a false return or an unchanged file. A directory is deleted depth-first through
 * deleteDirectory, which empties each subdirectory before removing it.
 */
package com.aliyun.alink.business.acache.ocache.utils;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件底层读写操作工具类
 * */
public class FileTool {


    /**
     * 读取文件内容
     *
     * @param file 待读取文件对象
     * @return 读取到的文件内容字符串
     * */
    public String readFile(File file) {
        String result = null;

        // Null comes back for a null, missing or directory file, and also when reading throws,
        // since result is set only after the whole buffer is decoded.
        if (null != file && file.exists() && !file.isDirectory()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(in);
                // The buffer is sized from available(), and the loop keeps calling read until that
                // many bytes are in place, moving offset forward by each partial count.
                int size = bis.available();
                byte[] data = new byte[size];
                int offset = 0;
                while (offset < size) {
                    offset += bis.read(data, offset, size - offset);
                }
                bis.close();
                result = new String(data, "utf-8");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }


    /**
     * 保存文件内容
     *
     * @param file 待写入文件对象
     * @param content 待写入内容字符串
     * */
    public void saveFile(File file, String content) {
        // Writing happens only for a non-null path that is not an existing directory and for
        // non-empty content; null or empty content leaves any existing file untouched rather than
        // truncating it.
        if (null != file && !(file.exists() && file.isDirectory()) && !TextUtils.isEmpty(content)) {
            FileOutputStream out = null;
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                // Opening the stream replaces any earlier content, so afterwards the file holds
                // exactly the new bytes.
                out = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(out);
                bos.write(content.getBytes("utf-8"));
                bos.flush();
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * 删除目标文件（如果有子文件/目录也进行递归删除）
     *
     * @param file 待删除的文件对象
     * @return 文件是否被删除
     * */
    public boolean delete(File file) {
        boolean result = false;
        // A missing file returns false, as does any exception thrown while deleting.
        if (null != file && file.exists()) {
            try {
                if (file.isDirectory()) {
                    result = deleteDirectory(file);
                } else {
                    result = file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * 递归删除指定目录下的所有文件
     *
     * @param directory 待删除的目录
     * @return 目录删除真实目的是否达成
     * */
    private boolean deleteDirectory(File directory) {
        boolean result = false;
        try {
            // Children must go before the directory itself, since File.delete fails on a non-empty
            // directory; the first child that can't be removed stops the walk with false and
            // leaves the rest in place, and a null listing makes the loop throw, which the catch
            // also turns into false.
            File[] subCaches = directory.listFiles();
            for (File item : subCaches) {
                if (item.isDirectory()) {
                    if (!deleteDirectory(item)) {
                        return result;
                    }
                } else {
                    if (!item.delete()) {
                        return result;
                    }
                }
            }
            result = directory.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
