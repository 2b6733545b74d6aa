/*
 * Stand-in for the host app's WeChat Pay feature, a billing service that is not rebuilt here: a
 * plain Activity that WeChat would start with a payment result. It always answers unpaid
 * (RESULT_CANCELED) and finishes.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
