/*
 * Turns a picture path into a full URL: http and https URLs are returned unchanged, and other
 * paths get the domain context URL plus one slash in front.
 */
package kd.tmc.mon.mobile.business;

import kd.bos.url.UrlService;

/**
 * 图片地址
 */
public class PicUrlHelper {

    /** 绝对地址原样返回，相对地址拼在应用地址下 */
    public static String getRealPath(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return UrlService.getDomainContextUrl() + (path.startsWith("/") ? "" : "/") + path;
    }
}
