/* Stand-in for the platform's URL service: the domain context URL is system property domain.contextUrl. */
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl");
    }
}
