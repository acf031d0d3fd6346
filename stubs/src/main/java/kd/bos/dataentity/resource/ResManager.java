// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: texts of the resource projects.
package kd.bos.dataentity.resource;

/**
 * Texts by resource id; the stand-in has one language, so each text is the one given.
 */
public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
