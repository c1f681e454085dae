/*
 * Runs a single in-game purchase from start to finish. The static launch method packs the caller's
 * values into intent extras, which readParams loads into a shared PayParam. A background request
 * then fills a grid of pay channels. On commit, validateInput resolves the channel and amount, and
 * the server issues an order number. handleChargeRequest picks a provider module by pay type and
 * runs its IPurchaseProcess on a worker thread, which posts steps to the main-thread handler.
 * Success then passes through submitFeedback and queryOrder to showSuccess. resultState and
 * smsPending make sure the listener hears at most one success or cancel from finish.
 */
package com.zz.sdk2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zz.sdk2.entity.MultiPayChannel;
import com.zz.sdk2.entity.PayChannel;
import com.zz.sdk2.entity.PayParam;
import com.zz.sdk2.entity.PayType;
import com.zz.sdk2.pay.PayLoader;
import com.zz.sdk2.protocol.IStateResultSuccess;
import com.zz.sdk2.protocol.ZzSdkThirdPay;
import com.zz.sdk2.result.BaseResult;
import com.zz.sdk2.result.ChargeResult;
import com.zz.sdk2.result.GooglePlayRequest;
import com.zz.sdk2.result.PayListResult;
import com.zz.sdk2.result.ResultRequest;
import com.zz.sdk2.result.ResultRequestURL;
import com.zz.sdk2.util.ApiClient;
import com.zz.sdk2.util.DialogHelper;
import com.zz.sdk2.util.CurrencyUtil;
import com.zz.sdk2.util.GooglePayHelper;
import com.zz.sdk2.util.HashUtil;
import com.zz.sdk2.util.ListenerRegistry;
import com.zz.sdk2.util.Logger;
import com.zz.sdk2.util.PayOptions;
import com.zz.sdk2.util.RandomHolder;
import com.zz.sdk2.util.RecordManager;
import com.zz.sdk2.util.ResourceHelper;
import com.zz.sdk2.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fields hold the state of one purchase flow. They are written in order: payParam by
 * readParams and validateInput, selectedChannel by validateInput, then orderNum by
 * handleChargeRequest. Every later step reads these fields rather than taking them as arguments,
 * so they must stay set until the result has been reported.
 */
public class RechargeActivity extends BaseActivity {
    /**
     * This is the message id that the handler below acts on; a message with any other id is
     * dropped.
     */
    private static final int k_msg_id = 20131128;
    /**
     * The handler is built without a looper, so it binds to the thread that constructs the
     * activity, which for an Activity is the main thread. The pay and query worker threads post to
     * it, so their follow-up work runs on the UI thread.
     */
    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            // If there is no listener, the result intent is dropped silently; setResult still
            // records it for a caller that started the activity for a result.
            if(msg.what == k_msg_id && RechargeActivity.this.listener != null){
                RechargeActivity.this.listener.onResult((Intent)msg.obj);
            }
        }
    };

    /**
     * The back, amount and commit buttons share this one listener. Whenever isThrottled reports
     * true, the tap is ignored before the id is even checked.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // This check keeps a quick second tap on commit from starting a second charge request
            // while the first is still in flight.
            if(isThrottled()) return;
            int vid = v.getId();
            if(vid == R.id.com_zzsdk2_bt_title_back){
                closePage();
            }else if(vid == R.id.com_zzsdk2_bt_amount_select){

            }else if(vid == R.id.com_zzsdk2_bt_commit){
                submitCharge();
            }
        }
    };

    /**
     * The config is read only for the server email, which appears on the account panel and in the
     * unknown-order dialog.
     */
    private SDKConfig config;
    /**
     * This listener is found again through ListenerRegistry from the id in the intent, and it
     * receives every result intent sent through the handler.
     */
    private SDKManager.IBaseListener listener;

    private TextView amountText;
    private GridView gridView;
    private PayChannelAdapter adapter;

    /**
     * fixedPrice is in cents, and 0 means no fixed amount. For example, launch turns "12.5" into
     * 1250, and initViews shows it again as 12.5.
     */
    private int fixedPrice;
    private PayParam payParam = new PayParam();
    /**
     * validateInput sets this field to the concrete channel. For a MultiPayChannel it holds the
     * chosen option, not the group.
     */
    private PayChannel selectedChannel = null;
    /**
     * The server sets this order number when it accepts the charge. The feedback, the order query,
     * the copy buttons and the result intents all use it.
     */
    private String orderNum;
    private boolean smsPending = false; // 已发起短信支付，finish() 时不再回报结果
    private int resultState = 0; // 1: 已回报成功, -1: 已回报取消

    /**
     * This manager saves pending feedback records and marks them done. It is created once in
     * readParams.
     */
    private RecordManager recordManager;

    /**
     * Each handler may be null when PayLoader cannot provide its module. handleChargeRequest
     * checks every handler before using it.
     */
    private GooglePayHelper googlePay;
    private ZzSdkThirdPay fortumoPay;
    private ZzSdkThirdPay bluePay;    
    private ZzSdkThirdPay gameCashPay;
    private ZzSdkThirdPay lumiPay;
    private ZzSdkThirdPay fridayPay;
    private ZzSdkThirdPay webPay;

    /**
     * This is the public entry point. The listener cannot travel inside an Intent, so only the id
     * returned by ListenerRegistry is put in the extras. The extra keys must match the ones that
     * readParams looks up.
     */
    public static void launch(Context ctx, SDKManager.IBaseListener listener,
                              final String loginName, final String roleName,
                              final String serverid, final String desc,
                              final String price, final boolean disablePopup){
        // Converts the decimal price string to the nearest cent: "12.5" gives 1250, "0.29" gives 29. A
        // null, empty or unparseable price leaves 0, and the raw string still travels as "propId".
        int priceCents = 0;
        do {
            if( price == null || price.length() <= 0 ){
                break;
            }
            try {
                priceCents = (int) Math.round(100*Double.parseDouble(price));
            } catch (NumberFormatException e) {
                Logger.d("bad price:" + price);
                priceCents = 0;
                break;
            }
        } while (false);

        // FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity context, such as an Application, which
        // Android requires for starting an activity from outside one.
        Intent it = new Intent(ctx, RechargeActivity.class);
        it.putExtra("listener", ListenerRegistry.register(listener));
        it.putExtra("account", loginName);
        // Null strings are left out, so readParams finds no extra and keeps the PayParam default
        // for that field.
        if(roleName!=null)
            it.putExtra("roleName", roleName);
        if(serverid!=null)
            it.putExtra("gameServerName", serverid);
        if(desc!=null)
            it.putExtra("selfDefine", desc);
        it.putExtra("price", priceCents);
        // Any non-null price string becomes a non-null propId. That switches loadPayList to the
        // prop list, initViews to a locked amount and validateInput to the channel's own amount.
        it.putExtra("propId", price);
        // disablePopup is inverted here: false gives 1 and true gives 0. readParams turns 1 into
        // payParam.way = true and 0 into false.
        it.putExtra("isBuyMode", !disablePopup?1:0);

        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(it);
    }

    /**
     * The adapter shows the pay channels in the grid and tracks a single selected position, where
     * -1 means none. The items list is raw and is expected to hold PayChannel objects, since
     * getItem casts to that type.
     */
    private static class PayChannelAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List items;
        private int selectedPos;

        PayChannelAdapter(Context ctx, List lst){
            inflater = LayoutInflater.from(ctx);
            items = lst;
            selectedPos = -1;
        }

        /**
         * The index is checked against the list on every call. A position left over from a longer
         * list, or -1, therefore comes back as -1 instead of causing an index error.
         */
        protected int getSelectedIndex(){
            if(selectedPos>=0 && items!=null && selectedPos<items.size() )
                return selectedPos;
            return -1;
        }

        protected PayChannel getSelectedItem(){
            int index = getSelectedIndex();
            if(index!=-1) return getItem(index);
            return null;
        }
        
        /**
         * The grid is redrawn only when the position changes, because that is what moves the
         * highlight background.
         */
        protected void setSelected(int position){
            if(selectedPos!=position){
                selectedPos = position;
                notifyDataSetChanged();
            }
        }

        /**
         * The selected position is not reset here. handlePayList calls onPayItemSelected(0, true)
         * right after this to select the first item again.
         */
        protected void setItems(List l){
            items = l;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The list must not be null. initViews starts the adapter with an empty ArrayList so
            // the grid can count before the pay list arrives.
            return items.size();
        }

        @Override
        public PayChannel getItem(int position) {
            return (PayChannel)items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The icon comes from PayOptions by the channel's type owner; an owner with no icon (0)
         * falls back to the SDK logo. The selected cell gets the hover background and every other
         * cell the plain one.
         */
        private void bindItem(View view, int position){
            PayChannel item = getItem(position);
            if(item==null) return;

            View iv = view.findViewById(R.id.com_zzsdk2_iv_payicon);
            Context ctx = view.getContext();
            if ( iv instanceof ImageView ){
                int iconRes = PayOptions.getIconRes(item.getTypeOwner()) ;
                if( iconRes == 0 ){
                    iconRes = R.drawable.com_zz_sdk_logo;
                }
                iconRes = ResourceHelper.resolve(ctx, iconRes);
                ((ImageView)iv).setImageResource(iconRes);
            }

            int resId;
            if( position == selectedPos ){
                resId = R.drawable.com_zz_sdk_pay_select_hover;
            }else{
                resId = R.drawable.com_zz_sdk_pay_select;
            }
            view.setBackgroundResource(ResourceHelper.resolve(ctx, resId));
            // Setting a background can replace the view's padding with the drawable's own padding,
            // so it is reset to zero after every bind.
            view.setPadding(0, 0, 0, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is rebound in place, so bindItem must set both the icon and
            // the background on every call.
            if(convertView==null) convertView = inflater.inflate(R.layout.com_zzsdk2_item_payitem
                    , parent, false);
            bindItem(convertView, position);
            return convertView;
        }
    }
    
    /**
     * Each value is looked up in the intent and in the saved state through the BaseActivity
     * helpers. A missing string leaves the current PayParam field as it is.
     */
    private void readParams(Intent intent, Bundle savedInstanceState){
        long listenerId = getLongParam(intent, savedInstanceState, "listener", -1);
        // The stored listener is replaced only when the id is positive and the registry still has
        // a listener for it.
        if(listenerId>0){
            SDKManager.IBaseListener found = ListenerRegistry.get(listenerId, SDKManager.IBaseListener.class);
            if(found!=null) listener = found;
        }

        String ss = getStringParam(intent, savedInstanceState, "account");
        if(ss!=null) payParam.loginName = ss;

        ss = getStringParam(intent, savedInstanceState, "roleName");
        if(ss!=null) payParam.roleName = ss;

        ss = getStringParam(intent, savedInstanceState, "gameServerName");
        if(ss!=null) payParam.gameServerName = ss;

        ss = getStringParam(intent, savedInstanceState, "selfDefine");
        if(ss!=null) payParam.selfDefine = ss;

        fixedPrice = getIntParam(intent, savedInstanceState, "price", 0);

        // When the extra is absent, -1 comes back and payParam.way keeps its default. Otherwise 1
        // maps to true and any other value to false.
        int buyMode = getIntParam(intent, savedInstanceState, "isBuyMode", -1);
        if( buyMode >= 0 ) payParam.way = (buyMode==1);

        ss = getStringParam(intent, savedInstanceState, "propId");
        if(ss!=null) payParam.propId = ss;

        // The manager is created only once, and setUser follows so that records are tied to the
        // account, role and server just read.
        if(recordManager==null) recordManager = RecordManager.getInstance(getBaseContext());

        RecordManager.setUser(payParam.loginName, payParam.roleName, payParam.gameServerName);

        // The provider handlers have to exist before any charge is dispatched. Calling this here
        // in onCreate, before the views and the pay list, makes sure of that.
        initThirdPayHandlers();
    }

    /**
     * The detail text joins key=value pairs with File.pathSeparatorChar. It opens with a hash of a
     * random number and the thread's CPU time, then lists the feedback's data, then
     * loginName=orderNum and the SDK version. Last comes a hash of everything before it plus a
     * fixed suffix. Because of the random prefix, each call gives a different string.
     */
    private String buildDetailText(IPurchaseFeedback f){
        final char sp = File.pathSeparatorChar;
        StringBuilder sb = new StringBuilder();
        sb.append(HashUtil.hash(String.valueOf( RandomHolder.random.nextDouble() )));
        sb.append('=');
        sb.append(SystemClock.currentThreadTimeMillis());
        // Each key and value of genData is cast to String, so an entry with any other type throws
        // a ClassCastException here.
        for(Object o : f.genData().entrySet()){
            Map.Entry entry = (Map.Entry) o;
            sb.append(sp);
            sb.append((String) entry.getKey());
            sb.append('=');
            sb.append((String) entry.getValue());
        }
        sb.append(sp);
        sb.append(payParam.loginName);
        sb.append('=');
        sb.append(orderNum);
        sb.append(sp);
        sb.append(SDKManager.getVersionDesc());
        sb.append(sp);
        // 末尾附加校验值
        return sb.append(HashUtil.hash(sb.toString() + "CHECKSUM_SALT")).toString();
    }

    /**
     * Success needs a non-null result that is both used and successful. Only then is the saved
     * record marked done and the order query started. Any other outcome, including no response at
     * all, gives the user three choices: retry, view details or give up.
     */
    private void onFeedbackResult(IPurchaseFeedback f, BaseResult r){
        dismissDialog();
        if(r!=null && r.isUsed() && r.isSuccess() ){
            recordManager.markDone(orderNum);
            onPayResult(true);
            return;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(R.string.com_zzsdk2_recharge_err_feedback);
        b.setTitle(R.string.com_zzsdk2_recharge_tip);
        b.setPositiveButton(R.string.com_zzsdk2_recharge_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogHelper.setClosable(dialog, true);
                // A retry resubmits the same feedback object, and submitFeedback saves the record
                // again before sending it.
                submitFeedback(f);
            }
        });
        b.setNegativeButton(R.string.com_zzsdk2_recharge_detail, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDetail(f);
                DialogHelper.setClosable(dialog, false);
            }
        });
        b.setNeutralButton(R.string.com_zzsdk2_recharge_giveup, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogHelper.setClosable(dialog, true);
            }
        });
        b.create().show();
    }

    /**
     * 上报充值结果
     */
    private void submitFeedback(final IPurchaseFeedback f){
        // The record is saved before the network call, so the outcome is still stored if the
        // request fails or the screen dies.
        recordManager.save(f, payParam, orderNum);
        ProgressDialog busyDialog = new ProgressDialog(this);
        busyDialog.setMessage(getString(R.string.com_zzsdk2_recharge_tip_feedback));
        busyDialog.setCancelable(false);
        busyDialog.setCanceledOnTouchOutside(false);
        busyDialog.show();
        // The busy dialog cannot be cancelled. onFeedbackResult begins with dismissDialog to close
        // it.
        showDialog(busyDialog);

        // The arguments are passed by position: feedback, client, params, then order number.
        // doInBackground casts them in the same order, so any change must be made to both lists.
        AsyncTask task = new AsyncTask() {
            IPurchaseFeedback feedback;
            @Override
            protected BaseResult doInBackground(Object... args) {
                // RandomHolder is initialised on the worker thread before the request.
                // buildDetailText later reads RandomHolder.random.
                RandomHolder.init();
                feedback = (IPurchaseFeedback) args[0];
                ApiClient client = (ApiClient)args[1];
                PayParam payParam = (PayParam)args[2];
                String code = (String)args[3];
                return client.sendFeedback(payParam, code, feedback);
            }

            protected void handleResult(BaseResult result) {
                // onFeedbackResult runs only when releaseTask reports true for this task;
                // otherwise the result is dropped.
                if (releaseTask(this)) {
                    onFeedbackResult(feedback, result);
                }
                feedback = null;
            }

            @Override
            protected void onPostExecute(Object o) {
                this.handleResult((BaseResult) o);
            }
        };
        task.execute(f, ApiClient.getInstance(getBaseContext()), payParam, orderNum);
        setTask(task);
    }

    /**
     * There are three outcomes. A null or unused response shows a connection error, a refused
     * charge shows a charge error, and a success is dispatched by pay type to a provider handler.
     */
    private void handleChargeRequest(ResultRequest r){
        if(r==null || !r.isUsed()){
            dismissDialog();
            showToastRes(R.string.com_zzsdk2_err_connect);
            return;
        } else if(r.isSuccess()){
            // The order number is stored first because every path after this one reads the field.
            orderNum = r.mGameOrderNum;
            IPurchaseProcess process = null;
            PayType payType = payParam.mPayType;
            dismissDialog();
            // This flag is cleared on every dispatch, so only the SMS branch below can leave it
            // set.
            smsPending = false;
            switch (payType){
                case GOOGLE_PLAY:{
                    // For Google Play the server response must be a GooglePlayRequest. The product
                    // id comes from the selected channel, or from the amount when the channel has
                    // none.
                    GooglePlayRequest googleRequest = (GooglePlayRequest)r;
                    String goodsId = null;
                    if(selectedChannel != null){
                        goodsId = selectedChannel.goodsId;
                    }
                    if(goodsId==null){
                        goodsId = GooglePayHelper.goodsIdOf(payParam.amount);
                    }
                    String payload = googleRequest.payload;
                    // When the product id is empty, process stays null and startPayProcess shows
                    // the not-found message.
                    if(goodsId !=null && goodsId.length()>0){
                        process = googlePay.purchase(this, goodsId, 2014, payload, googleRequest.extraData);
                    }
                }
                break;

                case FORTUMO:
                    // If the Fortumo, BluePay or GameCash module is missing, the method returns
                    // with no message at all. This differs from Lu Mi and Friday, whose null
                    // process falls through to startPayProcess.
                    if (this.fortumoPay != null) {
                        process = fortumoPay.tryPay(this, 0, selectedChannel,  r, payParam);
                    } else {
                        return;
                    }
                    break;

                case BLUE_PAY:
                case BLUEPBANK:
                case BLUEPSMS:
                case BLUELINEPAY:
                case BLUEPCARDHAPPY:
                case BLUEPCARMOGPLAY:
                case BLUEPCARDTRUEMONEY:
                case BLUEPCARD12CALL:
                case BLUEPCARDTELKOMSEL:
                case BLUEPCARDUNIPIN:
                    if (this.bluePay != null) {
                        process = bluePay.tryPay(this, 2018, selectedChannel,  r, payParam);
                    } else {
                        return;
                    }
                    break;

                case GAMECASH:
                    if (this.gameCashPay != null) {
                        process = gameCashPay.tryPay(this, 2019, selectedChannel, r, payParam);
                    } else {
                        return;
                    }
                    break;

                case LU_MI:
                    // A module that did not load leaves process null, and startPayProcess then
                    // shows "not found".
                    if (this.lumiPay != null) {
                        process = lumiPay.tryPay(this, 2020, selectedChannel, r, payParam);
                    }
                    break;

                case FRIDAY_PAY:
                    if (this.fridayPay != null) {
                        process = fridayPay.tryPay(this, 2021, selectedChannel, r, payParam);
                    }
                    break;

                case UPAY_CARD_WEB:
                    // The web card flow reports success through its own callback and calls
                    // showSuccess with state 0, without going through startPayProcess or
                    // queryOrder.
                    PayLoader.openWebPay(this, payType, (ResultRequestURL)r, new IStateResultSuccess() {
                        @Override
                        public void onResultSuccess() {
                            showSuccess(0);
                        }
                    });
                    return;

                // The empty case labels from here down to MOLPoints fall through, so all of these
                // types go to the single webPay handler.
                case GASH_PLUS_TW:
                case GASH_PLUS_TELFET01:
                case GASH_PLUS_BNK80801:
                case GASH_PLUS_BNK80802:
                case GASH_PLUS_BNK80803:
                case GASH_PLUS_BNK82201:
                case GASH_PLUS_TELTCC01:
                case GASH_PLUS_COPPEZ01:
                case GASH_PLUS_TELCHT05:
                case GASH_PLUS_TELCHT06:
                case GASH_PLUS_TELCHT07:
                case GASH_PLUS_PINHALL:
                case GASH_PLUS_HK:
                case GASH_PLUS_GLOAB_INDONESIA:
                case GASH_PLUS_GLOAB_MALAYSIA:
                case GASH_PLUS_GLOAB_DANAL_MOB:
                case GASH_PLUS_GLOAB_PAYSBUY:
                case GASH_PLUS_GLOAB_MOZCOM:
                case GASH_PLUS_GLOAB_PEACESOFT:
                case GASH_PLUS_GLOAB_RBS_USD:
                case GASH_PLUS_GLOAB_RBS_EUR:
                case GASH_PLUS_GLOAB_PINHALL_HKD:
                case GASH_PLUS_GLOAB_PINHALL_MYR:
                case GASH_PLUS_GLOAB_PINHALL_MOB_MYR:
                case GASH_PLUS_GLOAB_PINHALL_PHP:
                case GASH_PLUS_GLOAB_PINHALL_MOB_PHP:
                case GASH_PLUS_TELSON04:
                case GASH_PLUS_COPGAM09_TWD:
                case GASH_PLUS_GLOBAL_COPGAM09_TWD:
                    
                case MY_CARD_BILLING:
                case MY_CARD_BILLING_21:
                case MY_CARD_BILLING_22:
                case MY_CARD_BILLING_23:
                case MY_CARD_BILLING_24:
                case MY_CARD_BILLING_25:
                case MY_CARD_BILLING_47:
                case MY_CARD_INGAME:
                    
                case YUAN_CHUAN:
                    
                case MOL_POINTWALLET:
                case MOL_RIXTY:
                case MOL_COUPON:
                case MOL_PAYMENT_WALL:
                
                case MOLTH_12CALL:
                case MOLTH_EASY2PAY:
                case MOLTH_POINT:
                case MOLTH_ZEST:
                case MOLTH_TRUEMONEY:
                
                case UNIPIN:
                case MAXIS:
                case Codapay_Indonesia:
                case Codapay_Malaysia:
                case Codapay_Phillipines:
                case Codapay_Singapore:
                case Codapay_TH:
                case Codapay_tw:
                    
                case MOLPoints_wallet:
                case MOLPoints_DirectTopUp:
                    
                    if (this.webPay != null) {
                        process = webPay.tryPay(this, 0 , selectedChannel, r, payParam);
                    }
                    break;

                case VNPT_PAY_MEGACARD:
                case VNPT_PAY_VIETTEL:
                case VNPT_PAY_MOBIFONE:
                // These four types open an activity for a result with REQ_PDG. onActivityResult
                // finishes the flow when that activity returns REQ_PDG as its result code.
                case VNPT_PAY_VINAPHONE: {
                    Intent it = PayLoader.createPayIntent(getBaseContext(), r.payUrl
                            , REQ_PDG);
                    if (it != null) {
                        startActivityForResult(it, REQ_PDG);
                    }
                    return;
                }
                // The SMS flow starts without waiting for a result. smsPending makes finish skip
                // its cancel report, because the outcome cannot be known here.
                case VNPT_PAY_SMS: {
                    Intent it = PayLoader.createPayIntent(getBaseContext(), r.payUrl
                            , REQ_PDG);
                    if (it != null) {
                        smsPending = true;
                        startActivity(it);
                    }
                    return;
                }
                // An unmatched pay type closes any dialog and stops with no message.
                default:
                    dismissDialog();
                    return;
            }
            startPayProcess(process);
        }else{
            dismissDialog();
            showToastRes(R.string.com_zzsdk2_recharge_err_charge);
        }
    }

    /**
     * A null process, meaning no module or no product id, only shows a toast. Otherwise the
     * process runs on a worker thread and a cancellable progress bar follows its steps.
     */
    private void startPayProcess(IPurchaseProcess p) {
        if(p == null){
            showToastRes(R.string.com_zzsdk2_recharge_err_not_found);
            return;
        }

        int total = p.total();
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMax(total);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.com_zzsdk2_recharge_msg_paying));
        // This resets the progress to zero: subtracting the current progress from itself leaves 0
        // whatever the bar held before.
        progressDialog.incrementProgressBy(-progressDialog.getProgress());
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // Cancelling the progress dialog hands off to cancelPendingWork, and the worker
                // loop below stops once its thread is interrupted.
                cancelPendingWork();
            }
        });
        progressDialog.show();
        showDialog(progressDialog);

        // The process's activity handle is registered with setResultListener for the length of the
        // run; onFinish clears it again by passing null.
        setResultListener(p.getActivityHandle());

        Thread t = new Thread("pay-task") {
            IPurchaseProcess process;
            ProgressDialog dialog;
            Handler handler;

            // updateTask runs on the main thread. It shows the current step and its description,
            // then calls process.next(). Each step is therefore displayed before the process moves
            // on.
            private Runnable updateTask = new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                }
            };

            private void postUpdate() {
                handler.post(updateTask);
            }

            private void updateProgress() {
                if (dialog != null) {
                    dialog.setProgress(process.cur());
                    String desc = getString(R.string.com_zzsdk2_recharge_msg_paying_desc
                            , process.getDesc(RechargeActivity.this.getBaseContext()));
                    Logger.d(desc);
                    dialog.setMessage(desc);
                }
                process.next();
            }

            protected void onFinish(Object result) {
                // The result is acted on only when releaseThread reports true for this thread.
                // After that, the process is always marked done and the result listener is
                // cleared.
                if (releaseThread(this)) {
                    Logger.d("paytask: finished");
                    onPayProcessDone(process, dialog);
                } else {
                    Logger.d("paytask: end");
                }
                process.done();
                setResultListener(null);
            }

            @Override
            public void run() {
                // waitNext blocks on the worker thread. A true result posts one update to the main
                // thread, and a false result ends the loop. The loop also stops when the process
                // becomes invalid or the thread is interrupted.
                while (!isInterrupted() && this.process.isValid()) {
                    if (this.process.waitNext()) {
                        this.postUpdate();
                    } else {
                        break;
                    }
                }

                // An interrupted thread posts nothing, so onFinish runs only when the loop ended
                // by itself.
                if (!this.isInterrupted()) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onFinish(null);
                        }
                    });
                }
            }

            {
                this.process = p;
                this.dialog = progressDialog;
                this.handler = RechargeActivity.this.handler;
            }
        };

        setThread(t);
        t.start();
    }

    /**
     * A process that is both valid and finished counts as success. If it has feedback, the outcome
     * waits for submitFeedback. Without feedback, onPayResult(true) starts the order query
     * directly.
     */
    private void onPayProcessDone(IPurchaseProcess p, ProgressDialog dialog){
        boolean ok = false;
        dismissDialog();
        String msg = null;

        if (p.isValid() && p.isFinished()) {
            ok = true;
            Logger.d("p-s" + "："+p.getDesc(this.getBaseContext()));
            IPurchaseFeedback f = p.feedback();
            if(f!=null){
                // 上报支付结果
                submitFeedback(f);
                return;
            }
        }else{
            // On failure the process description becomes the alert text. A null or empty
            // description falls back to the generic payment-error string.
            msg = p.getDesc(this.getBaseContext());
            Logger.d("p-f" + "："+msg);
            if(msg == null || msg.length() <=0 ){
                msg = getString(R.string.com_zzsdk2_recharge_err_pay);
            }
        }

        if(msg != null) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.com_zzsdk2_recharge_err_pay)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }

        // On failure onPayResult(false) does nothing, so the screen stays open for another
        // attempt.
        onPayResult(ok);
    }

    private void onPayResult(boolean ok){
        if(ok){
            // 发送查单请求
            queryOrder(orderNum);
        }
    }

    /**
     * The state is 0 or 1 when it comes from handleOrderStatus and 0 when it comes from the web
     * card flow. Google Play purchases are tracked and flushed before the result is reported.
     */
    private void showSuccess(int state) {
        if(payParam.mPayType == PayType.GOOGLE_PLAY && googlePay!=null){
            Context ctx = this.getBaseContext();
            googlePay.trackPurchase(ctx, payParam.loginName
                    , ToastUtil.getAppKey(), payParam.amount
                    , null, orderNum);
            googlePay.flush(ctx);
        }

        // Setting resultState to 1 before the dialog makes sure the later finish does not also
        // send a cancel.
        resultState = 1;
        Intent it = new Intent();
        it.putExtra("state", state);
        it.putExtra("code", orderNum);
        // sendToTarget queues the message, so the listener is called on a later turn of the main
        // loop, not within this call.
        handler.obtainMessage(k_msg_id, it).sendToTarget();
        setResult(Activity.RESULT_OK, it);
        // Both OK and cancelling the success dialog call finish, so the screen always closes after
        // a success.
        new AlertDialog.Builder(this)
        .setMessage(R.string.com_zzsdk2_recharge_tip_success)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                finish();
            }
        })
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface a, int b) {
                finish();
            }
        })
        .create()
        .show();
    }

    private void showDetail(final IPurchaseFeedback f){
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(buildDetailText(f));
        b.setTitle(R.string.com_zzsdk2_recharge_msg_detail);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogHelper.setClosable(dialog, true);
            }
        });
        b.setNegativeButton(R.string.com_zzsdk2_recharge_copy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This is the older android.text ClipboardManager. Copying builds the detail text
                // again, and the dialog is kept open by passing false to setClosable.
                ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                if(cm!=null){
                    cm.setText(buildDetailText(f));
                    showToastRes(R.string.com_zzsdk2_recharge_tip_copy_success);
                }
                DialogHelper.setClosable(dialog, false);
            }
        });

        b.create().show();
    }

    /**
     * When there is no propId the general pay list is fetched; otherwise the list for that prop is
     * fetched. The loading dialog's cancel finishes the activity, and finish then reports a cancel
     * to the listener.
     */
    private void loadPayList(Context ctx){
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object... args) {
                ApiClient client =(ApiClient) args[0];
                String deviceid = (String)args[1];
                String account = (String)args[2];
                String propId = (String)args[3];
                if(propId==null){
                    return client.getPayList(deviceid, account);
                }
                return client.getPropPayList(deviceid, account, propId);
            }

            protected void handleResult(PayListResult result){
                if(releaseTask(this)) {
                    handlePayList(result);
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                this.handleResult((PayListResult)o);
            }
        };
        // The arguments are passed by position: client, device id, account, propId. doInBackground
        // casts them in that order.
        task.execute(
                ApiClient.getInstance(ctx)
                , ToastUtil.getDeviceId(ctx)
                , payParam.loginName
                , payParam.propId
        );
        setTask(task);

        Dialog d = DialogHelper.createLoadingDialog(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                finish();
            }
        }, getString(R.string.com_zzsdk2_recharge_tip_paylist));
        if(d!=null){
            showDialog(d);
        }
    }

    /**
     * The amount panel has three modes. A positive fixedPrice shows a locked amount, for example
     * 1250 shown as 12.5. With no propId the amount is typed in. Otherwise the prop id is shown,
     * which happens when the price string parsed to 0 cents: "0.001" rounds to 0 and shows "D:ID -
     * 0.001".
     */
    private void initViews(Context ctx){
        ((TextView)findViewById(R.id.com_zzsdk2_tv_label_account)).setText(payParam.loginName);
        ((TextView)findViewById(R.id.com_zzsdk2_tv_server_email))
                .setText(config.getServerEmail(ctx));
        findViewById(R.id.com_zzsdk2_bt_title_back).setOnClickListener(clickListener);
        findViewById(R.id.com_zzsdk2_bt_amount_select).setOnClickListener(clickListener);
        findViewById(R.id.com_zzsdk2_bt_commit).setOnClickListener(clickListener);
        // The cost panel starts out invisible until showChannelInfo has a channel to describe.
        findViewById(R.id.com_zzsdk2_panel_cost).setVisibility(View.INVISIBLE);
        amountText = (TextView)findViewById(R.id.com_zzsdk2_et_amount);
        if(fixedPrice>0){
            findViewById(R.id.com_zzsdk2_panel_amount).setEnabled(false);
            findViewById(R.id.com_zzsdk2_bt_amount_select).setVisibility(View.GONE);
            amountText.setEnabled(false);
            // 设置充值档位
            amountText.setText(ToastUtil.formatAmount(((double)fixedPrice)/100.0f));
        } else if( payParam.propId == null ){
            findViewById(R.id.com_zzsdk2_panel_amount).setEnabled(true);
            findViewById(R.id.com_zzsdk2_bt_amount_select).setVisibility(View.VISIBLE);
            amountText.setEnabled(true);
            // 金额输入
        } else {
            findViewById(R.id.com_zzsdk2_panel_amount).setEnabled(false);
            findViewById(R.id.com_zzsdk2_bt_amount_select).setVisibility(View.GONE);
            amountText.setEnabled(false);
            amountText.setText("D:ID - "+payParam.propId);
        }

        gridView = (GridView)findViewById(R.id.com_zzsdk2_gv_paylsit);
        // The adapter starts with an empty list, and handlePayList swaps in the real items.
        adapter = new PayChannelAdapter(ctx, new ArrayList());

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long arg3) {
                onPayItemSelected(position, false);
            }
        });
    }

    /**
     * When force is true, a multi-option channel does not open the picker. handlePayList uses this
     * to auto-select the first channel on load without a popup. A group with exactly one option
     * selects it at once, with or without force.
     */
    private void onPayItemSelected(int position,  boolean force){
        Logger.d("PAY-CLICK:"+position);
        adapter.setSelected(position);
        PayChannel item = adapter.getSelectedItem();
        if(item instanceof MultiPayChannel) {
            MultiPayChannel m = (MultiPayChannel)item;
            if(m.getItems()!=null && m.getItems().length == 1) {
                m.selectOption(0);
                showPayName(item);
                showChannelInfo(item);
                adapter.notifyDataSetChanged();
            } else if (!force) {
                showPayTypeDialog(this, (MultiPayChannel) item);
            }
        } else {
            showChannelInfo(item);
        }
    }

    /**
     * The loading dialog cannot be cancelled. The worker thread captures the order number when it
     * is created, makes a blocking query and posts the result to handleOrderStatus on the main
     * thread.
     */
    private void queryOrder(String code){
        Dialog d = DialogHelper.createLoadingDialog(this, null, "");
        if(d!=null){
            d.setCancelable(false);
            showDialog(d);
        }

        Thread t = new Thread("q-r") {
            final ApiClient client;
            final String orderNumber;
            final Handler handler;
            public void run() {
                final ChargeResult r = client.queryOrder(orderNumber);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleOrderStatus(r);
                    }
                });
            }

            {
                this.client = ApiClient.getInstance(RechargeActivity.this.getBaseContext());
                this.orderNumber = code;
                this.handler = RechargeActivity.this.handler;
            }
        };

        setThread(t);
        t.start();
    }

    /**
     * A paid order maps to state 0 and a pending one to state 1, and both go to showSuccess. Any
     * other reply, including an unsuccessful one, shows the order number and the support email. A
     * null or unused reply offers a retry of the query.
     */
    private void handleOrderStatus(ChargeResult result){
        dismissDialog();
        if(result!=null && result.isUsed()){
            int state = -2;
            {
                if (result != null && result.isUsed() && result.isSuccess()) {
                    if (result.isPaid()) {
                        state = 0;
                    } else if (result.isPending()) {
                        state = 1;
                    }
                }

                // 未知状态
                if (state == -2) {
                    // In the unknown-state dialog resultState is left unchanged, so leaving the
                    // screen afterwards reports a cancel.
                    String msg = String.format(
                            "Your OrderNum: %s\nPlease contect: %s"
                            , orderNum
                            , config.getServerEmail(getBaseContext())
                    );
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setMessage(msg);
                    b.setTitle(R.string.com_zzsdk2_recharge_err_pay);
                    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DialogHelper.setClosable(dialog, true);
                        }
                    });
                    b.setNegativeButton(R.string.com_zzsdk2_recharge_copy, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            if (cm != null) {
                                cm.setText(orderNum);
                                showToastRes(R.string.com_zzsdk2_recharge_tip_copy_success);
                            }
                            DialogHelper.setClosable(dialog, false);
                        }
                    });
                    b.create().show();
                } else {
                    showSuccess(state);
                }

                return;
            }
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(R.string.com_zzsdk2_err_connect);
        b.setTitle(R.string.com_zzsdk2_recharge_tip);
        b.setPositiveButton(R.string.com_zzsdk2_recharge_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogHelper.setClosable(dialog, true);
                // The retry queries the same order number again, with a fresh non-cancellable
                // dialog.
                queryOrder(orderNum);
            }
        });
        b.setNeutralButton(R.string.com_zzsdk2_recharge_giveup, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogHelper.setClosable(dialog, true);
            }
        });
        b.create().show();
    }

    /**
     * A failed request or an empty channel list shows a dialog whose OK and cancel both finish the
     * activity, which reports a cancel. A usable list fills the grid and selects the first
     * channel.
     */
    private void handlePayList(PayListResult pl){
        dismissDialog();
        do {
            if(pl==null || !pl.isUsed() || !pl.isSuccess()){
                break;
            } else {
                // Simple mode is stored in PayOptions and also hides the commit summary panel.
                PayOptions.setSimpleMode(getBaseContext(), pl.isSimpleMode());
                List items = MultiPayChannel.fromPayList(pl.payList, this);
                findViewById(R.id.com_zzsdk2_panel_commit_summary)
                        .setVisibility(pl.isSimpleMode()?View.GONE:View.VISIBLE);
                if(items.size()==0){
                    break;
                }
                // Google Play is prepared with the pay list before the grid is filled.
                if(googlePay!=null){
                    googlePay.prepare(getBaseContext(), payParam, pl);
                }
                adapter.setItems(items);
                onPayItemSelected(0, true);
                // Pending purchase records are checked only after a usable list has arrived.
                recordManager.checkPending(this);
                return;
            }
        } while(false);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(R.string.com_zzsdk2_recharge_err_feedback)
                .setTitle(R.string.com_zzsdk2_recharge_tip)
                .setPositiveButton(android.R.string.ok
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                }).create();
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                finish();
            }
        });
        dlg.show();
        this.showDialog(dlg);
    }

    /**
     * The pay-name panel is shown only for a valid type with a resolved channel. A channel with no
     * name shows "?".
     */
    private void showPayName(PayChannel item){
        if(item==null || !item.getType().isValid()){
            findViewById(R.id.com_zzsdk2_recharge_panel_payname)
                    .setVisibility(View.INVISIBLE);
            return;
        }
        PayChannel channel = item.getPayChannel();
        if( channel!=null ){
            findViewById(R.id.com_zzsdk2_recharge_panel_payname)
                    .setVisibility(View.VISIBLE);
            setViewText(R.id.com_zzsdk2_recharge_label_payname
                    , channel.getChannelName()==null ? "?" : channel.getChannelName());

        }else{
            findViewById(R.id.com_zzsdk2_recharge_panel_payname)
                    .setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A prop description takes priority and hides the cost panel. BluePay child types go to
     * showBluePayInfo. Other channels show their amount, or "?" when it is null, and their
     * currency. An invalid item or one with no channel leaves the cost panel invisible.
     */
    private void showChannelInfo(PayChannel item){
        do{
            if(item==null || !item.getType().isValid()){
                break;
            }
            PayChannel channel = item.getPayChannel();
            if( channel!=null ){
                do{
                    if( channel.isExitPropDes()){
                        findViewById(R.id.com_zzsdk2_panel_prop_des)
                                .setVisibility(View.VISIBLE);
                        findViewById(R.id.com_zzsdk2_panel_cost)
                                .setVisibility(View.GONE);
                        setViewText(R.id.com_zzsdk2_tv_label_propdes, channel.propDesc);
                        return;
                    }else{
                        findViewById(R.id.com_zzsdk2_panel_prop_des)
                                .setVisibility(View.GONE);
                        findViewById(R.id.com_zzsdk2_panel_cost)
                                .setVisibility(View.VISIBLE);
                    }
                } while(false);

                // Only types whose parent is BLUE_PAY take this branch, and it comes after the
                // prop-description check.
                if (item.getType().getParent() != null
                        && item.getType().getParent() == PayType.BLUE_PAY
                        ) {
                    showBluePayInfo(item);
                    return;
                }
                setViewText(R.id.com_zzsdk2_tv_label_cost, channel.amount==null?"?"
                    :ToastUtil.formatAmount(channel.amount));
                setViewText(R.id.com_zzsdk2_tv_label_currency, CurrencyUtil.getDisplayName(this, channel.currency));
                return;
            }
        } while(false);
        findViewById(R.id.com_zzsdk2_panel_cost).setVisibility(View.INVISIBLE);
    }
    /**
     * The currency and the price each come from parsing the channel's goodsId, and each falls back
     * on its own to the channel's currency or amount when the parse gives null for it.
     */
    private void showBluePayInfo(PayChannel item) {
        PayType payType = item.getType();
        do {
            switch (payType){
                case BLUE_PAY:
                case BLUEPBANK:
                case BLUEPSMS:
                case BLUELINEPAY:
                case BLUEPCARDHAPPY:
                case BLUEPCARMOGPLAY:
                case BLUEPCARDTRUEMONEY:
                case BLUEPCARD12CALL:
                case BLUEPCARDTELKOMSEL:
                case BLUEPCARDUNIPIN:
                    if(item==null || !item.getType().isValid()){
                        findViewById(R.id.com_zzsdk2_panel_cost).setVisibility(View.INVISIBLE);
                        break;
                    }
                    PayChannel channel = item.getPayChannel();
                    if( channel!=null ){
                        Pair<String,String> currentPair = PayLoader.parseGoodsPrice(channel.goodsId);
                        findViewById(R.id.com_zzsdk2_panel_cost).setVisibility(View.VISIBLE);
                        if (currentPair.first != null) {
                            setViewText(R.id.com_zzsdk2_tv_label_currency,  currentPair.first);
                        } else {
                            setViewText(R.id.com_zzsdk2_tv_label_currency, CurrencyUtil.getDisplayName(this, channel.currency));
                        }
                        if (currentPair.second != null) {
                            setViewText(R.id.com_zzsdk2_tv_label_cost, currentPair.second);
                        } else {
                            setViewText(R.id.com_zzsdk2_tv_label_cost, channel.amount==null?"?" :ToastUtil.formatAmount(channel.amount));
                        }
                        break;
                    } else {
                        findViewById(R.id.com_zzsdk2_panel_cost).setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    Logger.e("invaild pay type");
                    break;
            }
        } while (false);



    }


    /**
     * This value is used both as the request code and as the result code that onActivityResult
     * expects from the pay activity.
     */
    private static final int REQ_PDG = 2023;

    /**
     * This returns true only when a concrete channel and a valid amount are set and Google Play,
     * if chosen, supports them. Along the way it writes selectedChannel and payParam.mPayType,
     * which submitCharge then sends. A multi-option channel with no option chosen opens the picker
     * instead.
     */
    private boolean validateInput(){
        do {
            if(adapter.getSelectedIndex() ==-1) {
                showToastRes(R.string.com_zzsdk2_recharge_err_paytype);
                break;
            }
            selectedChannel = adapter.getSelectedItem();
            if(selectedChannel instanceof MultiPayChannel) {
                PayChannel option = ((MultiPayChannel) selectedChannel).getPayChannel();
                if(option==null) {
                    showPayTypeDialog(this, (MultiPayChannel)selectedChannel);
                    return false;
                }
                selectedChannel = option;
            }
            payParam.mPayType = selectedChannel.getType();
            // A typed amount must be at least 0.01, and text that does not parse counts as 0. For
            // example, "0.005" and "abc" are rejected, while "1" is accepted. In prop mode the
            // channel's own amount is used and the text is ignored.
            if(payParam.propId == null) {
                double amount = 0;
                try {
                    amount = Double.parseDouble(amountText.getText().toString().trim());
                } catch (NumberFormatException e) {
                }

                if (amount < 0.01) {
                    showToastRes(R.string.com_zzsdk2_recharge_err_amount);
                    amountText.requestFocus();
                    return false;
                }
                payParam.amount = amount;
            } else {
                payParam.amount = selectedChannel.amount;
            }
            if(
                payParam.mPayType == PayType.GOOGLE_PLAY
                && (selectedChannel.goodsId == null)
            ){
            }
            if(payParam.mPayType ==
                    PayType.GOOGLE_PLAY){
                // Google Play is refused when the helper is missing or does not support this
                // amount and currency, and the user gets an alert.
                if(googlePay==null || !googlePay.isSupported(
                        getBaseContext(), payParam.amount, selectedChannel.currency
                )){
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setMessage(R.string.com_zzsdk2_recharge_err_google_00);
                    b.setTitle(R.string.com_zzsdk2_recharge_tip);
                    b.setPositiveButton(android.R.string.ok, null);
                    b.create().show();
                    break;
                }
            }
            return true;
        } while(false);
        return false;
    }

    /**
     * Each handler is created only while its field is null, so a second call keeps the existing
     * handlers. PayLoader loads the optional modules by class name, and a null result marks that
     * provider as unavailable.
     */
    private void initThirdPayHandlers() {
        if(this.googlePay==null){
            this.googlePay = new GooglePayHelper(this);
        }
        if(this.fortumoPay==null){
            this.fortumoPay = PayLoader.loadThirdPay(getBaseContext(), "com.zz.sdk2.thirdpay.fortumo.PayFortumoUtil");
        }
        if(this.bluePay==null){
            this.bluePay = PayLoader.loadBluePay(this);
        }
        if(this.gameCashPay==null){
            this.gameCashPay = PayLoader.loadThirdPay(getBaseContext(), "com.zz.sdk2.thirdpay.gamecash.PayGameCashUtil");
        }
        if(this.lumiPay==null){
            this.lumiPay = PayLoader.loadThirdPay(getBaseContext(), "com.zz.sdk2.thirdpay.lumi.PayLumiUtil");
        }
        if(this.fridayPay == null){
            this.fridayPay  = PayLoader.loadThirdPay(getBaseContext(), "com.zz.sdk2.thirdpay.friday.FridayPayUtil");
        }
        if( this.webPay == null ){
            this.webPay = PayLoader.loadThirdPay(getBaseContext(), "com.zz.sdk2.thirdpay.webpay.PayWebUtil");
        }
    }

    private void closePage(){
        finish();
    }

    /**
     * The charge request runs only after validateInput passes. Cancelling the loading dialog calls
     * cancelPendingWork and leaves the screen open, unlike cancelling the pay-list load.
     */
    private void submitCharge() {
        do {
            if(!validateInput()) break;
            AsyncTask task = new AsyncTask() {
                @Override
                protected ResultRequest doInBackground(Object... args) {
                    ApiClient client =(ApiClient) args[0];
                    return client.requestCharge((PayParam)args[1]
                            , (PayChannel)args[2]);
                }

                protected void handleResult(ResultRequest result){
                    if(releaseTask(this)) {
                        handleChargeRequest(result);
                    }
                }

                @Override
                protected void onPostExecute(Object o) {
                    this.handleResult((ResultRequest)o);
                }
            };
            // The arguments are passed by position: client, params, channel. doInBackground casts
            // them in the same order.
            task.execute(
                ApiClient.getInstance(getBaseContext())
                , payParam
                , selectedChannel
            );
            setTask(task);
            Dialog d = DialogHelper.createLoadingDialog(this, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelPendingWork();
                    dialog.dismiss();
                }
            }, getString(R.string.com_zzsdk2_recharge_tip_charge));
            if(d!=null){
                showDialog(d);
            }
            return;
        } while (false);
    }

    /**
     * The picker opens on the group's current option. Choosing an option stores it, then refreshes
     * the name, the cost panels and the grid.
     */
    public void showPayTypeDialog(Activity activity, MultiPayChannel channel) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                channel.selectOption(which);
                dialog.dismiss();
                showPayName(channel);
                showChannelInfo(channel);
                adapter.notifyDataSetChanged();
            }
        };
        AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.com_zzsdk2_recharge_tip_paytype)
                    .setSingleChoiceItems(
                            channel.getItems()
                            , channel.getSelectedOption()
                            , listener
                    );
        builder.create().show();
    }

    /**
     * Finishing reports a cancel (state -1, RESULT_CANCELED) only if no result has been reported
     * yet and no SMS payment is pending. Setting resultState to -1 first makes repeat calls to
     * finish quiet. For example, the back button on a fresh screen sends one cancel.
     */
    @Override
    public void finish() {
        if(!smsPending
            && resultState != 1
            && resultState != -1
        ) {
            resultState = -1;
            Intent it = new Intent();
            it.putExtra("state", -1);
            handler.obtainMessage(k_msg_id
                , it).sendToTarget();
            setResult(Activity.RESULT_CANCELED);
        }

        super.finish();
    }

    /**
     * This acts only when the REQ_PDG activity returns REQ_PDG as its result code. It reports
     * state 0 with the order number and RESULT_OK, and sets resultState to -1 so the finish that
     * follows adds no cancel. Any other result leaves the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQ_PDG
            && resultCode==REQ_PDG
            && resultState != 1
            && resultState != -1
        ) {
            resultState = -1;
            Intent it = new Intent();
            it.putExtra("state", 0);
            it.putExtra("code", orderNum);
            handler.obtainMessage(k_msg_id
                , it).sendToTarget();
            setResult(Activity.RESULT_OK, it);
            finish();
        }
    }
    
    /**
     * The order matters here. readParams fills payParam and fixedPrice before initViews reads
     * them, and initViews creates the adapter that the pay-list result fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = SDKManager.getInstance(getBaseContext()).getConfig();

        readParams(getIntent(), savedInstanceState);

        setContentView(R.layout.com_zzsdk2_recharge);
        initViews(this);
        loadPayList(getBaseContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The listener's id was used up by readParams: a fresh one lets a recreated screen find it.
        if (listener != null) {
            outState.putLong("listener", ListenerRegistry.register(listener));
        }
    }

    /**
     * Only the BluePay handler is released here, and its reference is cleared after Destroy.
     */
    @Override
    protected void onDestroy () {
        super.onDestroy();
        if(bluePay != null) {
            bluePay.Destroy();
            bluePay = null;
        }
    }
}
