package kd.sdk.ssc.hstc.constant;

/**
 * The constants that the detail plug-ins of the HR activity task page share by implementing it;
 * the plug-ins declare the ones they use themselves.
 */
public interface TaskApproveHrConstants {
}
