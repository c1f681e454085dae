/*
 * Holds one payment channel parsed from server JSON and can write it back out or turn it into
 * charge request parameters. parseJson fills the fields, falling back between alternate key names.
 * buildJson and toString serialise them, and getChargeParameters copies currency, goods and type
 * into a map. The type chosen in parseJson decides validity through PayOptions.
 */
package com.zz.sdk2.entity;

import com.zz.sdk2.util.JsonParsable;
import com.zz.sdk2.util.PayOptions;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PayChannel implements JsonParsable{
	public String channelId;
	protected String channelName;

	//for charge
	public String goodsId;
	public Double amount;
	public String currency;
	
	//for prop
	public String propId;
	public String propname;
	public String propDesc;
	
	public String desc;
	public String serverId;
	protected PayType payType;
	private final Pattern namePattern = Pattern.compile("[a-zA-Z]+_(.*)");
	
	@Override
	public String toString(){
		try {
			return getShortName()+":\n"+buildJson().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e){
			
		}
		
		return getShortName();
		
	}

	@Override
	public void parseJson(JSONObject json) {
		if(json==null){
			return;
		}
		
		channelId = json.optString("id", "-1");
		
		// name wins, and payTypeName is read only when name is absent.
		channelName = json.optString("name", null);
		if(channelName==null){
			channelName = json.optString("payTypeName", null);
		}
		serverId = json.optString("serverId",null);
		desc = json.optString("desc", null);
		// type is used unless it is missing or -1; only then is payId read.
		int ptype = json.optInt("type", -1);
		if(ptype==-1){
			ptype = json.optInt("payId", -1);
		}
		payType = PayType.fromType(ptype);
		goodsId = json.optString("goodsId", null);
		// Double.MIN_VALUE marks an absent amount, which is then stored as null.
		amount = json.optDouble("amount", Double.MIN_VALUE);
		if(Double.MIN_VALUE==amount){
			amount = null;
		}
		currency = json.optString("currency", null);
		
		propId = json.optString("propId", null);
		propname = json.optString("propName", null);

		
		if(channelName==null){
			channelName = json.optString("payTypeName", null);
		}
		propDesc = json.optString("propDesc",null);
		// Last fallback is the type's default name, used only for a valid type.
		if(channelName==null&&payType.isValid()){
			channelName = payType.getDefName();
		}
		
		// strip a leading "prefix_" from the channel name
		if(channelName!=null){
			Matcher  matcher = namePattern.matcher(channelName);
			
			// find() is unanchored and the letter run cannot cross an underscore, so "ab_cd_ef"
			// becomes "cd_ef".
			if(matcher.find()){
				channelName = matcher.group(1);
			
			}
			
		}
	}

	/**
	 * Charge fields are written only when goodsId is set. org.json drops any key whose value is
	 * null, and a missing type is written as -1.
	 */
	public JSONObject buildJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", channelId);
		json.put("name", channelName);
		json.put("desc",desc);
		json.put("type", (payType==null)?(-1):payType.getType());
		json.put("serverId", serverId);
		if(goodsId != null)
		{
			json.put("goodsId", goodsId);
			json.put("amount", amount);
			json.put("propId", propId);
			json.put("currency", currency);
			json.put("propName", propname);
		}
		
		return json;
	}
	
	/**
	 * @return the channelName
	 */
	public String getChannelName() {
		return channelName;
	}

	/**
	 * @param channelName the channelName to set
	 */
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(PayType type) {
		this.payType = type;
	}
	
	public PayType getTypeOwner() {
		return payType;
	}
		
	public PayType getType() {
		return payType;
	}

	public PayChannel getPayChannel() {
		return this;
	}
	
	public boolean isValid(){
		return PayOptions.isValidType(payType);
	}
	
	/**
	 * True only when propDesc has at least one character.
	 */
	public boolean isExitPropDes()
	{
		if(null == propDesc || propDesc.length() <= 0)
			return false;
		else return true;
	}

	public String getShortName() {
		return "paies";
	}
	
	/**
	 * Adds to and returns the given map, creating one when it is null; payId is the type number as
	 * a string.
	 */
	public HashMap getChargeParameters(HashMap params){
		if(params==null){
			params = new HashMap<Object,Object>();
		}
		params.put("currency", currency);
		params.put("goodsId", goodsId);
		params.put("payId", String.valueOf(payType.getType()));
		return params;
	}
}
