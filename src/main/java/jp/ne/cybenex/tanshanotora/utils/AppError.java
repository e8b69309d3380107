/*
 * Catalogue of application errors, each pairing a numeric code with a message text. Codes group by
 * area: 0 for OK, 1xxxx for billing steps, 2xxxx for the camera and 3xxxx for the network. Many
 * billing entries share one generic message, so only the code tells them apart.
 */
package jp.ne.cybenex.tanshanotora.utils;

public enum AppError {

    OK(0, "ok"),

    ERROR_NETWORK_CONNECT_FAILED(30001, "ネットワークの接続を確認して、再起動してください"),
    ERROR_CAMERA_NOT_SUPPORTED(20001, "カメラがサポートされていない端末です"),

    ERROR_INIT_BILLING_SERVICE_FLAG_OFF(10001, "購入フラグがオフです"),

    ERROR_WEBVIEW_LOADING_BILLING_SERVICE_FLAG_OFF(10101, "購入フラグがオフです"),
    ERROR_WEBVIEW_LOADING_INAPPBILLING_IS_NULL(10102, "内部エラー"),
    ERROR_WEBVIEW_LOADING_SKU_IS_NULL(10103, "内部エラー"),
    ERROR_WEBVIEW_LOADING_PURCHASE_ITEM_UNKNOWN(10104, "内部エラー"),

    ERROR_IAB_HELPER_SETUP_RESULT_FAILED(10201, "内部エラー"),
    ERROR_IAB_HELPER_SETUP_HELPER_NOT_FOUND(10202, "内部エラー"),

    ERROR_IAB_HELPER_QUERY_INVENTORY_HELPER_IS_NULL(10203, "内部エラー"),
    ERROR_IAB_HELPER_QUERY_INVENTORY_RESULT_FAILED(10204, "内部エラー"),

    ERROR_IAB_HELPER_LAUNCH_SUBSCRIPTION_FAILED(10205, "内部エラー"),
    ERROR_IAB_HELPER_LAUNCH_BUDLE_RESPONSE_INVALID(10206, "内部エラー"),
    ERROR_IAB_HELPER_PURCHASE_SKU_NOT_FOUND(10207, "内部エラー"),
    ERROR_IAB_HELPER_PURCHASE_REQUEST_CODE_NOT_MATCH(10208, "内部エラー"),
    ERROR_IAB_HELPER_PURCHASE_FINISH_HELPER_IS_NULL(10209, "内部エラー"),
    ERROR_IAB_HELPER_PURCHASE_FINISH_RESULT_FAILED(10210, "内部エラー"),
    ERROR_IAB_HELPER_PURCHASE_FINISH_DEVELOPER_PAYLOAD_VERIFY_FAILED(10211, "内部エラー"),
    ERROR_IAB_HELPER_PURCHASE_FINISH_SKU_NOT_FOUND(10212, "内部エラー"),

    ERROR_IAB_HELPER_CONSUME_FINISH_HELPER_IS_NULL(10213, "内部エラー"),
    ERROR_IAB_HELPER_CONSUME_FINISH_RESULT_FAILED(10214, "内部エラー"),

    ERROR_PROCEED_PURCHASE_NO_SIGNATURE_FOUND(10301, "内部エラー"),
    ERROR_PROCEED_PURCHASE_UNKNOWN(10302, "内部エラー"),
    /**
     * This message spans three lines through embedded \n characters, and getDescription returns it
     * with them unchanged.
     */
    ERROR_PROCEED_PURCHASE_RESPONSE_JSON_FAILED(10303, "虎コインの付与に失敗しました\n" +
            "虎コインの付与処理をリトライしますので、\n" +
            "アプリを「再起動」してください"),
    ;

    private final int code;
    private final String description;

    /**
     * Nothing checks that codes are unique, so each constant has to keep its own number.
     */
    AppError(int code, String description) {
        this.code = code;
        this.description = description;
    }
    public String getDescription() {
        return this.description;
    }
    public int getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        // For example, OK becomes "0: ok" and ERROR_CAMERA_NOT_SUPPORTED starts with "20001: ".
        return this.code + ": " + this.description;
    }
}
