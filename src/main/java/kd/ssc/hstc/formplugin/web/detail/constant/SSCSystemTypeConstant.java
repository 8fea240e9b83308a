package kd.ssc.hstc.formplugin.web.detail.constant;

/**
 * Module names for the ssc-task layers. None matches "ssc-hstc-formplugin", the project name the
 * plugins here pass to ResManager.
 */
public class SSCSystemTypeConstant {

    public static final String COMMON = "ssc-task-common";

    public static final String BUSINESS = "ssc-task-business";

    public static final String FORM_PLUGIN = "ssc-task-formplugin";

    public static final String OPP_PLUGIN = "ssc-task-opplugin";

}
