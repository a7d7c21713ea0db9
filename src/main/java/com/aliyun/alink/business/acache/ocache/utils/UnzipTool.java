/*
 * Extracts every entry of a zip archive under a target directory, creating folders as needed. The
 * public unzip turns an IOException from the extraction into false, and unzipFile returns true
 * only after the last entry is written. Each entry name goes through resolveEntry, which rejects
 * names whose canonical path falls outside the target directory and so aborts the whole
 * extraction. A file already at an entry's path is overwritten.
 */
package com.aliyun.alink.business.acache.ocache.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件解压缩工具
 * */
public class UnzipTool {


    /**
     * 将指定的压缩文件解压到目标目录
     *
     * @param zipFile 待解压的压缩文件
     * @param targetDir 解压目标目录
     * @return 解压操作是否成功
     * */
    public boolean unzip(File zipFile, File targetDir) {
        boolean result = false;
        try {
            // Only IOException becomes false; other runtime exceptions, such as one from a null
            // argument, reach the caller.
            result = unzipFile(zipFile, targetDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 内部实现，将指定的压缩文件解压到目标目录
     *
     * @param zipFile 待解压的压缩文件
     * @param targetDir 解压目标目录
     * @return 解压操作是否成功
     * @throws IOException
     * */
    private boolean unzipFile(File zipFile, File targetDir) throws IOException {
        boolean result = false;
        // The trailing separator makes the join with an entry name land inside the directory, so
        // entry a/b.txt under /data/out becomes /data/out/a/b.txt.
        String extractPath = targetDir.getPath() + File.separator;

        // Entries are processed in zip order; a failure partway leaves the earlier entries on
        // disk. Closing the zip also closes the input stream of an entry that failed.
        try (ZipFile zip = new ZipFile(zipFile.getPath())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    File folder = resolveEntry(extractPath, entry.getName());
                    folder.mkdirs();
                } else {
                    File destFile = resolveEntry(extractPath, entry.getName());
                    BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry));
                    // Parent folders are created here because an archive need not list a directory
                    // entry before the files inside it.
                    File folder = destFile.getParentFile();
                    if (folder != null && !folder.exists()) {
                        folder.mkdirs();
                    }
                    try (FileOutputStream fos = new FileOutputStream(destFile)) {
                        int count = 0;
                        int bufferSize = 1024;
                        byte[] buffer = new byte[bufferSize];
                        BufferedOutputStream bos = new BufferedOutputStream(fos, bufferSize);
                        while ((count = bis.read(buffer, 0, bufferSize)) != -1) {
                            bos.write(buffer, 0, count);
                        }
                        bos.flush();
                        bos.close();
                        bis.close();
                    }
                }
            }
        }
        result = true;

        return result;
    }


    /**
     * 计算压缩条目在目标目录下的文件对象，条目须位于目标目录之内
     * */
    private File resolveEntry(String extractPath, String entryName) throws IOException {
        // Both paths are canonicalized so that .. segments and symbolic links are resolved before
        // comparing; entry ../x.txt under /data/out becomes /data/x.txt, which does not start with
        // /data/out/ and is rejected.
        String basePath = new File(extractPath).getCanonicalPath();
        // The prefix ends in a separator so that a sibling such as /data/outside does not pass the
        // check for /data/out.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        File destFile = new File(extractPath + entryName);
        String destPath = destFile.getCanonicalPath();
        // A name that resolves to the target directory itself is allowed, which covers an entry
        // for the root folder.
        if (!destPath.equals(basePath) && !destPath.startsWith(basePrefix)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return destFile;
    }

}
