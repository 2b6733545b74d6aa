/*
 * Concrete activity that inherits all its share-callback handling from the library base class.
 */
package top.jalveza.www.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
