/*
 * Computes MD5 digests as lowercase hex strings, either of a file's contents streamed through a
 * DigestInputStream or of a string's UTF-8 bytes. Both hash methods pass the raw digest to
 * bytesToHexStr, and valid compares the file hash with an expected string. The file path keeps its
 * outcomes apart: null when the file is null, missing, empty or unreadable, an empty string when
 * reading fails, and the hex digest otherwise.
 */
package com.aliyun.alink.business.acache.ocache.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件MD5运算工具
 * */
public class MD5Tool {


    /**
     * 将MD5原始的哈希二进制结果转换成可读的16进制形式
     * */
    private String bytesToHexStr(byte[] hashedBytes) {
        // Each byte is masked to 0..255 and written as two hex digits, with a leading zero when
        // toHexString gives only one; 0x0A becomes 0a and -1 becomes ff, so a 16-byte MD5 gives 32
        // characters. Null or empty input gives null.
        StringBuilder stringBuilder = new StringBuilder("");
        if (null != hashedBytes && hashedBytes.length > 0) {
            for (int i = 0; i < hashedBytes.length; i++) {
                int v = hashedBytes[i] & 0xFF;
                String hexStr = Integer.toHexString(v);
                if (hexStr.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hexStr);
            }
            return stringBuilder.toString();
        }
        return null;
    }


    /**
     * MD5文件摘要的计算
     *
     * @param file 需要计算MD5签名的文件
     * @return 文件内容的MD5签名结果
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * */
    public String hash(File file) throws NoSuchAlgorithmException, IOException {
        String result = null;

        if (null != file && file.exists() && file.length() != 0 && file.canRead()) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                DigestInputStream dis = new DigestInputStream(is, digest);

                byte[] buffer = new byte[1024];
                while ((dis.read(buffer)) > 0);

                digest = dis.getMessageDigest();
                byte[] hashedBytes = digest.digest();
                result = bytesToHexStr(hashedBytes);
            } catch (Exception e) {
                // A failure while reading or digesting becomes an empty string instead of an
                // exception, so in valid it never matches a 32-character expected value.
                result = "";
            } finally {
                if (is != null) {
                    // Closing in finally can itself throw IOException out of hash, which valid
                    // then turns into false.
                    is.close();
                }
            }

        }

        return result;
    }

    public boolean valid(File file, String md5) {
        boolean result = false;
        try {
            // The comparison is case-sensitive, so the expected value must be lowercase hex to
            // match.
            result = TextUtils.equals(hash(file), md5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * MD5计算内存对象的摘要
     *
     * @param original 需要MD5签名原始字符串
     * @return MD5签名结果的字符串形式
     * */
    public String hash(String original) {
        String result = null;

        // Null input returns null; an empty string is still hashed and gives the digest of zero
        // bytes.
        if (null != original) {
            try {
                byte[] bytes = original.getBytes("utf-8");
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] digestBytes = md5.digest(bytes);
                result = bytesToHexStr(digestBytes);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
