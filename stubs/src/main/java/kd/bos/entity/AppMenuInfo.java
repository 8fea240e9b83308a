// Stand-in for the host platform: a menu node of an app.
package kd.bos.entity;

public class AppMenuInfo {

    private final String name;
    private final String paramType;
    private final String params;
    private final String openType;
    private final String permission;

    public AppMenuInfo(String name, String paramType, String params, String openType, String permission) {
        this.name = name;
        this.paramType = paramType;
        this.params = params;
        this.openType = openType;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public String getParamType() {
        return paramType;
    }

    public String getParams() {
        return params;
    }

    public String getOpenType() {
        return openType;
    }

    public String getPermission() {
        return permission;
    }
}
