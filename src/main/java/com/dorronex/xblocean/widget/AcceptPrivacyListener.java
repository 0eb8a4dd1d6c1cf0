package com.dorronex.xblocean.widget;

/**
 * Callbacks the privacy page's JavaScript bridge forwards to the host screen.
 */
public interface AcceptPrivacyListener {
    void finish();//关闭本页面
    void exitApp();//拒绝并退出
    void back();//返回
    void openlink(int type);//打开链接
    void openPrivacy(int privacytype);//隐私
}
