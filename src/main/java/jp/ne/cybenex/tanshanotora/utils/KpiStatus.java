/*
 * Counts clicks on four footer buttons and turns them into a client-kpi-footer URL parameter. Each
 * constant keeps its own click count, and one static flag records whether PREV or NEXT was
 * clicked. getKpiUrl reports and resets the counts only when that flag is clear, and always clears
 * the flag afterwards.
 */
package jp.ne.cybenex.tanshanotora.utils;

public enum KpiStatus {

    PREV("click_prev", true),
    NEXT("click_next", true),
    RELOAD("click_reload", false),
    EXIT("click_exit", false);


    private static boolean isNaviStatus = false;

    private String kpiName = "";
    private int clickCnt = 0;
    private boolean isNaviBtn = false;

    KpiStatus(String name, boolean is_navi) {
        // Stored with the suffix, so PREV reports as "click_prev_android".
        kpiName = name + "_android";
        isNaviBtn = is_navi;
    }

    static public void initKpiStatus() {
        for(KpiStatus val : KpiStatus.values()) {
            val.clickCnt = 0;
        }
    }

    static public void initNaviStatus() {
        isNaviStatus = false;
    }

    public void addClickCnt() {

        if(isNaviBtn) {
            isNaviStatus = true;
        }

        clickCnt++;
    }

    private boolean _isActive() {
        return clickCnt > 0;
    }

    private String _getParamQuery() {
        return String.format("%s:%d", kpiName, clickCnt);
    }

    static public boolean isActive() {

        if(isNaviStatus) {
            return false;
        }

        boolean ret = false;
        for(KpiStatus val : KpiStatus.values()) {
            if(val._isActive()) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    static public String getParamQuery() {

        KpiStatus[] vals = KpiStatus.values();
        StringBuilder query = new StringBuilder();

        for(int i=0;i<vals.length;i++) {
            if(vals[i]._isActive()) {
                // After the first entry the builder is longer than one character, so later entries
                // get a comma, e.g. "click_reload_android:2,click_exit_android:1".
                if(query.length() > 1) {
                    query.append(",");
                }

                query.append(vals[i]._getParamQuery());
            }
        }

        return query.toString();
    }

    static public String getKpiUrl(String src) {

        String data = "";
        // While a navigation click is pending, nothing is reported and the counts carry over to a
        // later call. The parameter is still set, to an empty value.
        if(isActive()) {
            data = getParamQuery();
            initKpiStatus();
        }

        // 遷移ウィンドウフラグを初期化
        initNaviStatus();

        return HttpHelper.updateParamQuery(src, "client-kpi-footer", data);
    }
}
