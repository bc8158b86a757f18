package app.live;

import org.json.JSONException;
import org.json.JSONObject;

/** Writes a receipt as the JSON object of a carry-over snapshot (ActivityHelper.buildCarryOverSnapshot). */
public final class ReceiptCodec {
    private ReceiptCodec() {
    }

    public static String encode(Receipt receipt, String runId) throws JSONException {
        return new JSONObject().put("playId", receipt.playId).put("runId", ReceiptLedger.runIdOf(receipt, runId))
                .put("deviceSessionId", receipt.deviceSessionId).put("accountId", receipt.accountId).toString();
    }
}
