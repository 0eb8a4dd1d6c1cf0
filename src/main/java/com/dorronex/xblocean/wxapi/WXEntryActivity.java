/*
 * Receives results that the WeChat SDK delivers to the app and hands them on to the Unity scene.
 * onCreate builds an API handle with the configured app id and passes the launching intent to
 * handleIntent, which dispatches to onReq or onResp. onResp reports results to NativeSendMessage
 * on the Main Camera object as a numeric prefix, a dollar sign and data. It shows a toast for
 * cancel, deny and other codes, then closes the activity.
 */
package com.dorronex.xblocean.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.dorronex.xblocean.Setting;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

    private IWXAPI _api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _api = WXAPIFactory.createWXAPI( this.getApplicationContext(), Setting.WeChatAppId );
        try{
         // Exceptions are printed and swallowed; because finish is called only from onResp, the
         // activity stays open if no response is dispatched.
         _api.handleIntent(getIntent(), this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if(resp instanceof SendMessageToWX.Resp){
            // Share results are reported with any errCode and still go through the switch, so a
            // cancelled share both sends "32$" plus its code and shows the cancel toast.
            UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "32$" + resp.errCode);
        }

        

        switch( resp.errCode ) {

                // 正确返回
                case BaseResp.ErrCode.ERR_OK:
                    if(resp instanceof SendAuth.Resp) {
                        UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "30$" + ((SendAuth.Resp)resp).code);
                    } else if(resp instanceof SubscribeMessage.Resp) {
                        SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp)resp;
                        // Fields are joined with ^ in the order action, openId, templateID, scene,
                        // reserved.
                        UnityPlayer.UnitySendMessage("Main Camera", "NativeSendMessage", "33$"+subscribeMsgResp.action+"^"+subscribeMsgResp.openId+"^"+subscribeMsgResp.templateID+"^"+subscribeMsgResp.scene+"^"+subscribeMsgResp.reserved);
                    }
                    break;

                // 用户取消
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    // Login cancellations get their own wording; every other cancelled response,
                    // shares included, gets the generic text.
                    Toast.makeText( this, resp instanceof SendAuth.Resp ? "取消微信登录" : "已取消", Toast.LENGTH_LONG ).show();
                    break;


                // 用户拒绝
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Toast.makeText( this, "用户拒绝授权", Toast.LENGTH_LONG ).show();
                    break;


                default:
                    Toast.makeText( this, "返回", Toast.LENGTH_LONG ).show();
                    break;
        }
        // Runs after every response, whatever its code.
        finish();
    }
}
