/*
 * Stand-in for the host app's WeChat sign-in/share feature, which is not rebuilt here: a plain
 * Activity that WeChat would start with a share or sign-in result. There is no WeChat here, so it
 * finishes at once.
 */
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
