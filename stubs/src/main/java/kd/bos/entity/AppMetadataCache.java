// Stand-in for the platform class kd.bos.entity.AppMetadataCache: the apps' metadata.
package kd.bos.entity;

/**
 * App information by app number.
 */
public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }

    /** An app; the stand-in's app id is its number. */
    public static class AppInfo {

        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
