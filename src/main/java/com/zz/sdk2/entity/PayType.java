/*
 * Lists the pay channel types by the id the server uses. Ids run from 1 to 78, and UNKNOWN is -1.
 * fromType maps an id to its type and gives UNKNOWN for any id not listed. The BluePay sub-types
 * carry BLUE_PAY as their parent, which MultiPayChannel uses to give a group a common type.
 */
package com.zz.sdk2.entity;

/**
 * Pay channel types. The ids are the server's "type"/"payId" values; UNKNOWN (-1) stands for any
 * id the SDK does not know, so fromType never returns null.
 */
public enum PayType {
	/**
	 * Matches no real id and is the only value for which isValid is false.
	 */
	UNKNOWN(-1),
	GOOGLE_PLAY(1),
	FORTUMO(2),
	GAMECASH(3),
	LU_MI(4),
	FRIDAY_PAY(5),
	UPAY_CARD_WEB(6),
	YUAN_CHUAN(7),
	UNIPIN(8),
	MAXIS(9),
	BLUE_PAY(10),
	/**
	 * The second argument is the parent, which getParent returns for this sub-type.
	 */
	BLUEPBANK(11, BLUE_PAY),
	BLUEPSMS(12, BLUE_PAY),
	BLUELINEPAY(13, BLUE_PAY),
	BLUEPCARDHAPPY(14, BLUE_PAY),
	BLUEPCARMOGPLAY(15, BLUE_PAY),
	BLUEPCARDTRUEMONEY(16, BLUE_PAY),
	BLUEPCARD12CALL(17, BLUE_PAY),
	BLUEPCARDTELKOMSEL(18, BLUE_PAY),
	BLUEPCARDUNIPIN(19, BLUE_PAY),
	GASH_PLUS_TW(20),
	GASH_PLUS_TELFET01(21),
	GASH_PLUS_BNK80801(22),
	GASH_PLUS_BNK80802(23),
	GASH_PLUS_BNK80803(24),
	GASH_PLUS_BNK82201(25),
	GASH_PLUS_TELTCC01(26),
	GASH_PLUS_COPPEZ01(27),
	GASH_PLUS_TELCHT05(28),
	GASH_PLUS_TELCHT06(29),
	GASH_PLUS_TELCHT07(30),
	GASH_PLUS_PINHALL(31),
	GASH_PLUS_HK(32),
	GASH_PLUS_GLOAB_INDONESIA(33),
	GASH_PLUS_GLOAB_MALAYSIA(34),
	GASH_PLUS_GLOAB_DANAL_MOB(35),
	GASH_PLUS_GLOAB_PAYSBUY(36),
	GASH_PLUS_GLOAB_MOZCOM(37),
	GASH_PLUS_GLOAB_PEACESOFT(38),
	GASH_PLUS_GLOAB_RBS_USD(39),
	GASH_PLUS_GLOAB_RBS_EUR(40),
	GASH_PLUS_GLOAB_PINHALL_HKD(41),
	GASH_PLUS_GLOAB_PINHALL_MYR(42),
	GASH_PLUS_GLOAB_PINHALL_MOB_MYR(43),
	GASH_PLUS_GLOAB_PINHALL_PHP(44),
	GASH_PLUS_GLOAB_PINHALL_MOB_PHP(45),
	GASH_PLUS_TELSON04(46),
	GASH_PLUS_COPGAM09_TWD(47),
	GASH_PLUS_GLOBAL_COPGAM09_TWD(48),
	MY_CARD_BILLING(49),
	MY_CARD_BILLING_21(50),
	MY_CARD_BILLING_22(51),
	MY_CARD_BILLING_23(52),
	MY_CARD_BILLING_24(53),
	MY_CARD_BILLING_25(54),
	MY_CARD_BILLING_47(55),
	MY_CARD_INGAME(56),
	MOL_POINTWALLET(57),
	MOL_RIXTY(58),
	MOL_COUPON(59),
	MOL_PAYMENT_WALL(60),
	MOLTH_12CALL(61),
	MOLTH_EASY2PAY(62),
	MOLTH_POINT(63),
	MOLTH_ZEST(64),
	MOLTH_TRUEMONEY(65),
	MOLPoints_wallet(66),
	MOLPoints_DirectTopUp(67),
	Codapay_Indonesia(68),
	Codapay_Malaysia(69),
	Codapay_Phillipines(70),
	Codapay_Singapore(71),
	Codapay_TH(72),
	Codapay_tw(73),
	VNPT_PAY_MEGACARD(74),
	VNPT_PAY_VIETTEL(75),
	VNPT_PAY_MOBIFONE(76),
	VNPT_PAY_VINAPHONE(77),
	VNPT_PAY_SMS(78),
	;

	private final int mType;
	/**
	 * Null for every type listed with only an id.
	 */
	private final PayType mParent;

	private PayType(int type) {
		this(type, null);
	}

	private PayType(int type, PayType parent) {
		mType = type;
		mParent = parent;
	}

	public int getType() {
		return mType;
	}

	/** The group a sub-type belongs to (BLUE_PAY for the BluePay sub-types), else null. */
	public PayType getParent() {
		return mParent;
	}

	public boolean isValid() {
		return this != UNKNOWN;
	}

	/** Name shown when the server gives the channel none, e.g. "GOOGLE PLAY". */
	public String getDefName() {
		// Underscores become spaces and case is kept. Example: MOLPoints_wallet gives "MOLPoints
		// wallet".
		return name().replace('_', ' ');
	}

	/**
	 * Scans every constant and returns the first whose id matches. Example: fromType(57) gives
	 * MOL_POINTWALLET, and fromType(99) and fromType(-1) both give UNKNOWN.
	 */
	public static PayType fromType(int type) {
		for (PayType t : values()) {
			if (t.mType == type) {
				return t;
			}
		}
		return UNKNOWN;
	}
}
