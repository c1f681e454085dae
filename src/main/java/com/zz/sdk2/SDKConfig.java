/*
 * Stores SDK settings supplied by the host app. Each ConfigType maps lazily to a ConfigItem
 * holding either a direct value or a resource id, and the typed getters resolve it against a
 * Context. The item kind comes from the type code: 0 is text, 1 a drawable, 2 to 4 booleans. For
 * phone registration and the phone code, PHONE_ENABLE and PHONE_CODE_ENABLE override the stored
 * boolean once set to OPEN or CLOSE. The auto backup switch is passed directly to
 * AutoLoginManager.
 */
package com.zz.sdk2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.zz.sdk2.util.AutoLoginManager;

import java.util.HashMap;

public class SDKConfig {
    /**
     * Protected, so instances come from subclasses or from this package.
     */
    protected SDKConfig() {


    }


    /**
     * Raw map from ConfigType to ConfigItem, filled on first access by getItem.
     */
    HashMap configValues = new HashMap();


    public enum ConfigType {
        /**
         * The number is the item kind, not a unique id: LOGIN_HOME_PAGE, LOGIN_HOT_LINE and
         * LOGIN_SERVER_EMAIL all share kind 0 (text).
         */
        PHONE_CHANNEL(2),//手机号注册开关
        PHONE_CODE(3), //手机号验证码开关
        LOGIN_BACKGROUND(1), //登录页面背景
        LOGIN_HOME_PAGE(0), //客户提供主页网址
        LOGIN_HOT_LINE(0), //客户提供热线电话
        LOGIN_SERVER_EMAIL(0), //客户提供邮箱
        EMAIL_RECORD(4); //账号登陆记录邮箱给的开关

        private int typeCode;

        private ConfigType(int code) {
            typeCode = code;
        }

        private int getTypeCode() {
            return typeCode;
        }
    }

    private ConfigItem getItem(ConfigType type) {
        ConfigItem item = (ConfigItem) configValues.get(type);
        // Creates the item on first use, so getters on a never-set type still resolve, to null, or
        // to false for booleans.
        if (item == null) {
            item = new ConfigItem(type.getTypeCode());
            configValues.put(type, item);
        }
        return item;
    }

    private boolean getBoolean(Context context, ConfigType type) {
        return getItem(type).getBoolean(context);
    }

    private Drawable getDrawable(Context context, ConfigType type) {
        return getItem(type).getDrawable(context);
    }

    private CharSequence getText(Context context, ConfigType type) {
        return getItem(type).getText(context);
    }

    public boolean setValue(ConfigType type, Object object) {
        // Returns false when the item rejects the object's type.
        return getItem(type).setValue(object);
    }

    public void setResourceId(ConfigType type, int resId) {
        getItem(type).setResourceId(resId);
    }


    /**
     * 此开关是用来控制用户登录记录中是否显示电子邮件信息的，true为显示，false为不显示,默认是不显示；
     *
     * @param isShow  是否显示
     */
    public void setEmailRecord(boolean isShow) {
        setValue(ConfigType.EMAIL_RECORD, isShow);

    }

    /**
     * 此开关是用来控制用户登录记录中是否显示电子邮件信息的，true为显示，false为不显示,默认是不显示；
     *
     * @param context
     */
    public boolean getEmailRecord(Context context) {
        return getBoolean(context, ConfigType.EMAIL_RECORD);
    }


    /**
     * 设置是否显示手机帐号注册验证码
     *
     * @param show    true显示，false不显示
     */
    public void setPhoneCode(boolean show) {
        setValue(ConfigType.PHONE_CODE, show);
    }

    /**
     * 获取是否显示手机帐号注册验证码，PHONE_CODE_ENABLE 已控制时以其为准
     *
     * @param context
     * @return 是否显示验证码的设置
     */
    public boolean getPhoneCode(Context context) {
        // Example: PHONE_CODE_ENABLE starts at NOTCONTROL, so setPhoneCode(true) makes this return
        // true; after setPHONE_CODE_ENABLE(CLOSE) it returns false whatever was stored.
        if (PHONE_CODE_ENABLE == NOTCONTROL) {
            return getBoolean(context, ConfigType.PHONE_CODE);
        }
        return PHONE_CODE_ENABLE == OPEN;
    }


    /**
     * 设置是否显示手机帐号注册通道
     *
     * @param show    true显示，false不显示
     */
    public void setPhoneChannel(boolean show) {
        setValue(ConfigType.PHONE_CHANNEL, show);
    }

    /**
     * 获取是否显示手机帐号注册通道，PHONE_ENABLE 已控制时以其为准
     *
     * @param context
     * @return 是否显示手机帐号注册通道的设置
     */
    public boolean getPhoneChannel(Context context) {
        // Same precedence as getPhoneCode: a stored true counts only while PHONE_ENABLE is
        // NOTCONTROL.
        if (PHONE_ENABLE == NOTCONTROL) {
            return getBoolean(context, ConfigType.PHONE_CHANNEL);
        }
        return PHONE_ENABLE == OPEN;
    }

    /**
     * 客户提供主页网址
     */
    public void setHomePage(CharSequence text) {
        setValue(ConfigType.LOGIN_HOME_PAGE, text);
    }

    /**
     * 客户提供主页网址
     */
    public void setHomePage(int resId) {
        setResourceId(ConfigType.LOGIN_HOME_PAGE, resId);
    }

    /**
     * 客户提供主页网址
     *
     * @param context
     * @return 客户提供的主页网址
     */
    public CharSequence getHomePage(Context context) {
        return getText(context, ConfigType.LOGIN_HOME_PAGE);
    }

    /**
     * 设置客户提供热线电话
     */
    public void setHotLine(CharSequence text) {
        setValue(ConfigType.LOGIN_HOT_LINE, text);
    }

    /**
     * 设置客户提供热线电话
     */
    public void setHotLine(int resId) {
        setResourceId(ConfigType.LOGIN_HOT_LINE, resId);
    }

    /**
     * 获取客户提供热线电话
     *
     * @param context
     * @return 客户提供的热线电话
     */
    public CharSequence getHotLine(Context context) {
        return getText(context, ConfigType.LOGIN_HOT_LINE);
    }

    /**
     * 设置客户提供邮箱
     */
    public void setServerEmail(CharSequence text) {
        setValue(ConfigType.LOGIN_SERVER_EMAIL, text);
    }

    /**
     * 设置客户提供邮箱
     */
    public void setServerEmail(int resId) {
        setResourceId(ConfigType.LOGIN_SERVER_EMAIL, resId);
    }


    /**
     * 获取客户提供邮箱
     *
     * @param context
     * @return 客户提供的邮箱
     */
    public CharSequence getServerEmail(Context context) {
        return getText(context, ConfigType.LOGIN_SERVER_EMAIL);
    }

    /**
     * 开启账号自动备份
     */
    public void setAutoBackupAccount() {
        // Passes null as AutoLoginManager's second argument.
        setAutoBackupAccount(null);
    }

    /**
     * 开启账号自动备份，参数交给 AutoLoginManager
     */
    public void setAutoBackupAccount(String isOpenAutoLogin) {
        AutoLoginManager.setAutoBackup(true, isOpenAutoLogin);
    }


    /**
     * 客户提供登录背景图
     */
    public void setLoginBackground(Drawable background) {
        setValue(ConfigType.LOGIN_BACKGROUND, background);

    }

    /**
     * 客户提供登录背景图
     */
    public void setLoginBackground(int resId) {
        setResourceId(ConfigType.LOGIN_BACKGROUND, resId);
    }

    /**
     * 获取客户提供登录背景图
     *
     * @param context
     * @return 客户提供的登录背景图
     */
    public Drawable getLoginBackground(Context context) {
        return getDrawable(context, ConfigType.LOGIN_BACKGROUND);
    }

    /*
     * 未控制
     */
    public final int NOTCONTROL = -1;
    /*
    手机号注册开启或者关闭
   */
    public int PHONE_ENABLE = NOTCONTROL;
    /**
     * 关闭
     */
    public final int CLOSE = 0;
    /**
     * 开启
     */
    public final int OPEN = 1;

    /**
     * 设置手机号注册功能开关
     */
    public void setPHONE_ENABLE(int phone_enable) {
        // Only CLOSE (0) and OPEN (1) are accepted; any other value, NOTCONTROL included, is
        // ignored, so this setter cannot return the switch to uncontrolled.
        switch (phone_enable) {
            case CLOSE:
                this.PHONE_ENABLE = CLOSE;
                break;
            case OPEN:
                this.PHONE_ENABLE = OPEN;
                break;
        }
    }

    /**
     * 获取手机号注册功能开关：-1 未控制，0 关闭，1 开启
     */
    public int getPHONE_ENABLE() {
        return this.PHONE_ENABLE;
    }

    /*
   手机号验证码接口开启或者关闭，同PHONE_ENABLE
 */
    public int PHONE_CODE_ENABLE = NOTCONTROL;

    /**
     * 设置手机验证码开关
     */
    public void setPHONE_CODE_ENABLE(int phoneCodeEnable) {
        // Same rule as setPHONE_ENABLE: values other than 0 and 1 leave the switch unchanged.
        switch (phoneCodeEnable) {
            case CLOSE:
                this.PHONE_CODE_ENABLE = CLOSE;
                break;
            case OPEN:
                this.PHONE_CODE_ENABLE = OPEN;
                break;
        }
    }

    /**
     * 获取手机验证码开关：-1 未控制，0 关闭，1 开启
     */
    public int getPHONE_CODE_ENABLE() {
        return this.PHONE_CODE_ENABLE;
    }


    /**
     * One setting: a kind taken from its ConfigType plus either a resource id or a direct value.
     */
    private static class ConfigItem {

        private ConfigItem(int type) {
            kind = type;
        }

        final int kind;
        int resourceId;
        Object value;

        public void setResourceId(int resId) {
            this.resourceId = resId;
            // A resource id clears the direct value, and setValue clears the resource id, so the
            // setter that ran last decides what resolve returns.
            this.value = null;
        }

        public Object resolve(Context context) {
            // A nonzero resource id takes precedence: kind 0 loads a string, kind 1 a drawable,
            // and any other kind resolves to null. Without one, the stored value is returned, or
            // null if it was never set.
            if (this.resourceId != 0) {
                switch (kind) {
                    case 0: {
                        return context.getString(resourceId);
                    }
                    case 1: {
                        Resources resources = context.getResources();
                        return resources.getDrawable(resourceId);
                    }

                    default:
                        return null;
                }
            }
            return value;
        }

        public boolean setValue(Object object) {
            this.resourceId = 0;
            boolean result = true;
            switch (kind) {
                case 2:
                case 3: {
                    // PHONE_CHANNEL and PHONE_CODE cast to Boolean, so a non-Boolean object throws
                    // ClassCastException; null stays null.
                    object = object != null ? ((Boolean) object).booleanValue() : null;
                    break;
                }
                case 0:
                    // Text kinds store the String form of any object, so a StringBuilder is kept
                    // as a String.
                    object = object != null ? String.valueOf(object) : null;
                    break;
                case 1:
                    // Drawable and EMAIL_RECORD items reject other types; a false result leaves
                    // the previous value in place.
                    result = (object == null || object instanceof Drawable);
                    break;
                case 4:
                    result = (object == null || object instanceof Boolean);
                    break;
                default:
                    result = object == null;
                    break;

            }
            if (result) {
                this.value = object;
            }
            return result;
        }

        /**
         * Attempt to get this config as boolean type, the kind of config item
         * should be PHONE_CHANNEL, PHONE_CODE or EMAIL_RECORD
         *
         * @param context the context
         * @return value of this config item(type as boolean)
         */
        public boolean getBoolean(Context context) {
            Object object = resolve(context);
            // Anything other than a Boolean, including an unset item or a resource id on a boolean
            // kind, reads as false.
            return object instanceof Boolean ? ((Boolean) object).booleanValue() : false;
        }


        /**
         * Attempt to get this config as CharSequence type, the kind of config item
         * should be LOGIN_HOME_PAGE, LOGIN_HOT_LINE, or LOGIN_SERVER_EMAIL
         *
         * @param context the context
         * @return value of this config item(type as CharSequence)
         */
        public CharSequence getText(Context context) {
            Object object = resolve(context);
            // Returns null when the resolved value is not a CharSequence, for example when nothing
            // was set.
            return object instanceof CharSequence ? (CharSequence) object : null;
        }

        public Drawable getDrawable(Context context) {
            Object object = resolve(context);
            // Returns null when no drawable was set or the resolved value is another type.
            return object instanceof Drawable ? (Drawable) object : null;
        }
    }

}
