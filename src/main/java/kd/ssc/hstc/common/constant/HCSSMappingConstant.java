package kd.ssc.hstc.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Toolbar item and operation keys of the income-proof task pages that need a permission item of
 * hcss_incomeproofhandle.
 */
public class HCSSMappingConstant {

    /**
     * Key -> permission item id.
     */
    public static final Map<String, String> HCSS_PERMISSIN_MAP = new HashMap<>();

    static {
        HCSS_PERMISSIN_MAP.put("modify", "HCSS_INCOME_HANDLE");
        HCSS_PERMISSIN_MAP.put("saveincomeinfo", "HCSS_INCOME_HANDLE");
        HCSS_PERMISSIN_MAP.put("firmcommit", "HCSS_INCOME_HANDLE");
        HCSS_PERMISSIN_MAP.put("issued", "HCSS_INCOME_ISSUE");
        HCSS_PERMISSIN_MAP.put("resign", "HCSS_INCOME_ISSUE");
        HCSS_PERMISSIN_MAP.put("downcustomatt", "HCSS_INCOME_DOWNLOAD");
        HCSS_PERMISSIN_MAP.put("viewissuelog", "HCSS_INCOME_VIEWLOG");
    }

    private HCSSMappingConstant() {
    }
}
