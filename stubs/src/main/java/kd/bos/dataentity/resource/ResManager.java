// Stand-in for the host platform: the resource manager for shown texts; it answers the default
// (Chinese) text with its {0}-style (or %1$s-style) arguments filled.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        String result = args != null && args.length > 0 && text.matches("(?s).*%(\\d+\\$)?[sd].*") ? String.format(text, args) : text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
