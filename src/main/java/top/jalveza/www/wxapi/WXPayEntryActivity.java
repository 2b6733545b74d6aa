/*
 * Concrete activity that inherits all its payment-callback handling from the library base class.
 */
package top.jalveza.www.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
