/*
 * Downloads a bundle from a URL into a local file and returns that file's path, using one OkHttp
 * client owned by a lazily built singleton. getLocalFile asks CacheFileResolver for a target path
 * derived from the URL. It returns an empty string when no path can be derived, and otherwise
 * calls downloadFile, which streams the response body into that path. Outside debug mode the
 * client also keeps an HTTP response cache of 10 * 1024 * 1024 = 10,485,760 bytes in the external
 * cache directory. Failures surface as exceptions: no network as RuntimeException, and HTTP or I/O
 * errors as the original IOException, thrown without a checked declaration.
 */
package com.aliyun.alink.sdk.alirn;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.alink.alirn.RNGlobalConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BundleDownloader {
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile BundleDownloader instance;
    private OkHttpClient client;
    private CacheFileResolver fileResolver;
    private Context context;

    /**
     * Only the context passed on the very first call is kept for the process; later calls ignore
     * their argument.
     */
    public static BundleDownloader getInstance(Context context) {
        if (instance == null) {
            synchronized (BundleDownloader.class) {
                if (instance == null) {
                    instance = new BundleDownloader(context);
                }
            }
        }
        return instance;
    }

    private BundleDownloader(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (!RNGlobalConfig.debuggable) {
            // 不开启debug的情况下，开启http缓存
            builder.cache(new Cache(context.getExternalCacheDir(), 10 * 1024 * 1024));
        }
        // Both connecting and each individual read time out after 30 seconds.
        builder.readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS);
        this.context = context;
        this.client = builder.build();
        this.fileResolver = new CacheFileResolver(context);
    }

    /**
     * The context argument is only checked for null; resolving and downloading use the context the
     * singleton was built with.
     */
    public String getLocalFile(Context context, String fileUrl) {
        if (context == null || fileUrl == null) {
            throw new IllegalArgumentException("context or fileUrl must not be null.");
        }
        //解析本地存储路径
        String existsLocalFile = fileResolver.resolveLocalPath(fileUrl);
        if (TextUtils.isEmpty(existsLocalFile)) {
            return "";
        }

        return downloadFile(fileUrl, existsLocalFile);
    }

    /**
     * 下载文件到本地
     *
     * @param fileUrl   url地址
     * @param localPath 存储到本地的路经
     * @return 本地路经
     */
    public String downloadFile(String fileUrl, String localPath) {
        try {
            //check network
            if (!RnUtils.isNetworkAvailable(context)) {
                throw new RuntimeException("network unavailable");
            }
            //create a new file
            File file = new File(localPath);
            // An existing file is not deleted here; the FileOutputStream below truncates it only
            // once the response has succeeded.
            if (!file.exists()) {
                file.createNewFile();
            }

            Request.Builder builder = new Request.Builder();
            builder.url(fileUrl);
            Request request = builder.build();
            InputStream is = null;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            long total = 0;
            try {
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    // an error page is not a bundle: nothing is written to the local file
                    response.close();
                    throw new IOException("download failed with HTTP " + response.code() + ": " + fileUrl);
                }
                is = response.body().byteStream();
                bis = new BufferedInputStream(is);
                fos = new FileOutputStream(localPath);
                // Copies in 1 KiB chunks until read returns -1; total accumulates the number of
                // bytes copied.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = bis.read(buffer)) != -1) {
                    total += length;
                    fos.write(buffer, 0, length);
                }
                fos.flush();
            } finally {
                // Streams are closed whether the copy succeeds or throws, and a failure while
                // closing is only printed, so it cannot replace an exception already in flight.
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return localPath;
        } catch (IOException e) {
            // rethrow is declared to return RuntimeException so this line compiles as a throw, but
            // at run time the IOException itself propagates unwrapped.
            throw BundleDownloader.<RuntimeException>rethrow(e);
        }
    }

    // 不声明受检异常, 原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing converts the Throwable and a checked
        // exception leaves a method that does not declare it.
        throw (T) thrown;
    }
}
