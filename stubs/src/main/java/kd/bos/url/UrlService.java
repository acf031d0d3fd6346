// Stand-in for the platform class kd.bos.url.UrlService: the addresses of the platform.
package kd.bos.url;

/**
 * The platform's address, from the system property {@code domain.contextUrl}.
 */
public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
