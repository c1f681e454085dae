/*
 * Hosts a payment page in a WebView and exposes a JavaScript bridge named local_obj that can open
 * the SMS composer or report that payment is complete. onCreate reads the pay URL, type and
 * request code from the extras, records the URL's host and loads the page. The WebViewClient
 * updates the current page's host each time a page starts loading. Bridge calls are ignored unless
 * that host equals the pay URL's host.
 */
package com.zz.sdk2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class PayWebViewActivity extends BaseActivity {
    public static final String KEY_PAY_TYPE_SMS = "sms";

    public static final String PAY_URL = "payUrl";
    public static final String PAY_TYPE = "payType";
    public static final String PAY_REQUEST_CODE = "payRequestCode";

    public static final int RESULT_CODE = 100;

    private WebView webViewPay;
    private ImageView imgBack;
    private String payType;
    private int payRequestCode;
    /** Host of the pay page, and of the page now shown: only the pay page's host may use the bridge. */
    private String payHost;
    /**
     * Volatile because bridge methods run on a WebView thread, while onPageStarted writes this
     * field on the UI thread.
     */
    private volatile String pageHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_zzsdk2_pay_webview);

        imgBack = (ImageView) findViewById(R.id.com_zzsdk2_bt_title_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webViewPay = (WebView) findViewById(R.id.pay_web);
        initWebViewParams();

        String payUrl;
        Intent intent = getIntent();
        payUrl = intent.getExtras().getString(PAY_URL);
        payType = intent.getExtras().getString(PAY_TYPE);
        // A missing request code defaults to RESULT_CODE (100), which paymentCompleted later
        // passes to setResult.
        payRequestCode = intent.getExtras().getInt(PAY_REQUEST_CODE, RESULT_CODE);
        // A URL without a host gives null here, and then isPayPage is always false.
        payHost = Uri.parse(payUrl).getHost();

        webViewPay.loadUrl(payUrl);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebViewParams() {
        // An exception during JavaScript and client setup is printed, and the settings below still
        // apply.
        try {
            webViewPay.getSettings().setJavaScriptEnabled(true);
            webViewPay.addJavascriptInterface(new JavaScriptLocalObject(), "local_obj");
            webViewPay.setWebChromeClient(new WebChromeClient());
            webViewPay.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Recorded when each navigation starts, so a redirect to another host switches
                    // the bridge off from that point on.
                    pageHost = Uri.parse(url).getHost();
                }
            });
            webViewPay.setBackgroundColor(Color.WHITE);//WebView 的背景色
        } catch (Exception e) {
            e.printStackTrace();
        }

        webViewPay.setVerticalScrollBarEnabled(false);//WebView 是否显示垂直滚动条
        webViewPay.setHorizontalScrollBarEnabled(false);//WebView 是否显示水平滚动条

        webViewPay.getSettings().setAllowFileAccess(false);
        webViewPay.getSettings().setDomStorageEnabled(true);
        webViewPay.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    }

    /**
     * 操作JS
     */
    private final class JavaScriptLocalObject {
        @JavascriptInterface
        public void sendSms(String phoneNo, String smsBody) {
            if (isPayPage()) {
                doSendSMSTo(phoneNo, smsBody);
            }
        }

        @JavascriptInterface
        public void paymentCompleted() {
            if (!isPayPage()) {
                return;
            }
            Intent intent = new Intent(PayWebViewActivity.this, RechargeActivity.class);
            // The stored request code, not RESULT_OK, is the result code; the intent names
            // RechargeActivity but carries no extras.
            setResult(payRequestCode, intent);
            finish();
        }

        private boolean isPayPage() {
            // An exact host-string match is required; a null pageHost before the first page start
            // fails it.
            return payHost != null && payHost.equals(pageHost);
        }
    }

    /**
     * JS调用 Android 发送号码和内容
     *
     * @param phoneNo : 手机号码
     * @param smsBody : 发送内容
     */
    public void doSendSMSTo(String phoneNo, String smsBody) {
        // Numbers rejected by isGlobalPhoneNumber are dropped without notice; otherwise the SMS
        // composer opens prefilled with the body, and the user still sends the message there.
        if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNo)) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNo));
            intent.putExtra("sms_body", smsBody);
            startActivity(intent);
        }
    }
}
