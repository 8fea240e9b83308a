package kd.ssc.hstc.formplugin.web.detail.constant;

/**
 * Ids of the expert-center and group shared-center operations roles, error-page and user-group
 * form names, the user group's entry entity, and the usegrouptl field key.
 */
public class TeamleaderConstant {

    /**
     * 专家中心运营角色id
     */
    public static final String SSCADMINROLEID = "HXLFBW8ZGNH";

    /**
     * 集团共享中心运营角色id
     */
    public static final String SOMADMINROLEID = "/JFEAD2U2A1R";

    /**
     * Page used for general errors; the next one is specific to a missing SSC.
     */
    public static final String ERRORPAGE = "task_errorpage";
    
    public static final String NO_SSC_ERROR_PAGE = "task_nossc_errorpage";

    public static final String TASK_USERGROUP = "task_usergroup";

    public static final String ENTRYENTITY = "entryentity";

    public static final String IS_TEAMLEADEROPEN = "usegrouptl";

}
