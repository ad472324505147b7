/*
 * Splits an S3 URL into a bucket name and an object key, and wraps them with a file in an upload
 * request. A host equal to the S3 domain is read as path style, with the bucket as the first path
 * segment. A host ending in the S3 domain is read as hosted style, with the bucket as the host
 * prefix. Any other host raises AmazonClientException.
 */
package com.galvitro.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class AwsUtil {

    /**
     * Accepts hosts such as s3.amazonaws.com or s3-us-west-2.amazonaws.com: "s3" followed by any
     * run of non-dot characters.
     */
    private final static String S3_DOMAIN_REGEX = "s3[^.]*\\.amazonaws\\.com";

    public static boolean isPathStyle(URL url) {
        return url.getHost().matches("^" + S3_DOMAIN_REGEX + "$");
    }

    public static boolean isHostedStyle(URL url) {
        return url.getHost().matches("^.+\\." + S3_DOMAIN_REGEX + "$");
    }

    public static String getBucketName(String stringUrl) throws MalformedURLException {
        URL url = new URL(stringUrl);
        String bucketName;
        if (isPathStyle(url)) {
            bucketName = url.getPath().substring(1).split("/", 2)[0];
        } else if (isHostedStyle(url)) {
            bucketName = url.getHost().replaceAll("\\." + S3_DOMAIN_REGEX + "$", "");
        } else {
            throw new AmazonClientException("Invalid URL : " + stringUrl);
        }
        return bucketName;
    }

    public static String getObjectKey(String stringUrl) throws MalformedURLException {
        URL url = new URL(stringUrl);
        String objectKey;
        if (isPathStyle(url)) {
            objectKey = decodeKey(url.getPath().substring(1).split("/", 2)[1]);
        } else if (isHostedStyle(url)) {
            objectKey = decodeKey(url.getPath().substring(1));
        } else {
            throw new AmazonClientException("Invalid URL : " + stringUrl);
        }
        return objectKey;
    }

    private static String decodeKey(String key) {
        try {
            // Escaping "+" first keeps it literal, since URLDecoder would otherwise turn it into a
            // space.
            return URLDecoder.decode(key.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AmazonClientException("Unable to decode key : " + key, e);
        }
    }

    public static PutObjectRequest generatePutObjectRequest(String stringUrl, File file) throws MalformedURLException {
        String bucketName = AwsUtil.getBucketName(stringUrl);
        String key = AwsUtil.getObjectKey(stringUrl);

        return new PutObjectRequest(bucketName, key, file);
    }

}
