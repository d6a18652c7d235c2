/* Stand-in of the platform's API, not its code: texts are not translated here, each comes back as given. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static String loadKDStringExt(String text, String key, String project, Object... args) {
        return text;
    }
}
