/*
 * Copies three entries of the result map into fields; a key absent from the map, or a null map,
 * leaves its field null.
 */
package com.mitavik.taotaozhuan.Common.Util;

import java.util.Map;

/**
 * Result of an Alipay payment, read from the map that PayTask.payV2 returns. A resultStatus of
 * "9000" means the payment went through.
 */
public class AlipayPayResult {

    private String resultStatus;
    private String result;
    private String memo;

    public AlipayPayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        // Values are read once here, so later changes to the map are not seen.
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        // A null field prints as the text "null".
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
