/*
 * Groups the pay channels that share a channel name into one tile whose options the user picks
 * between. fromPayList builds the list shown, made of plain PayChannels for names seen once and
 * MultiPayChannels for repeated names. getItems gives the option labels and selectOption records
 * the pick. getPayChannel returns the picked option, which stays null until a valid pick is made.
 */
package com.zz.sdk2.entity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One tile for several channels of the same name (e.g. the BluePay sub-types): the user picks one
 * of its options before paying.
 */
public class MultiPayChannel extends PayChannel {
	/**
	 * The grouped channels, in the order they came in the pay list.
	 */
	private final List<PayChannel> mOptions = new ArrayList<PayChannel>();
	/**
	 * -1 means no option is chosen.
	 */
	private int mSelected = -1;

	/**
	 * Private, so tiles are only made by fromPayList.
	 */
	private MultiPayChannel(String name) {
		channelName = name;
	}

	/**
	 * Drops the channels that PayOptions does not allow, then groups those with the same channel
	 * name, keeping the order of first appearance. A name seen once stays a plain PayChannel.
	 */
	public static List fromPayList(PayChannel[] list, Activity host) {
		// LinkedHashMap keeps the groups in the order each name first appears.
		Map<Object, List<PayChannel>> groups = new LinkedHashMap<Object, List<PayChannel>>();
		if (list != null) {
			for (PayChannel c : list) {
				// Null entries and channels whose isValid is false are dropped before grouping.
				if (c == null || !c.isValid()) {
					continue;
				}
				// Channels without a name are never grouped.
				Object key = c.getChannelName() != null ? c.getChannelName() : c;
				List<PayChannel> g = groups.get(key);
				if (g == null) {
					g = new ArrayList<PayChannel>();
					groups.put(key, g);
				}
				g.add(c);
			}
		}

		List result = new ArrayList();
		for (List<PayChannel> g : groups.values()) {
			// A group of one keeps its original channel object.
			if (g.size() == 1) {
				result.add(g.get(0));
				continue;
			}
			MultiPayChannel m = new MultiPayChannel(g.get(0).getChannelName());
			m.mOptions.addAll(g);
			// Example: BLUEPBANK and BLUEPSMS both have parent BLUE_PAY, so the tile's type is
			// BLUE_PAY.
			m.payType = commonType(g);
			result.add(m);
		}
		return result;
	}

	/** The options' shared parent (e.g. BLUE_PAY), else the first option's type. */
	private static PayType commonType(List<PayChannel> g) {
		// A first option with no parent, or any option with a different parent, makes the result
		// the first option's own type. Example: GOOGLE_PLAY with BLUEPSMS gives GOOGLE_PLAY.
		PayType parent = g.get(0).getType().getParent();
		for (PayChannel c : g) {
			if (parent == null || c.getType().getParent() != parent) {
				return g.get(0).getType();
			}
		}
		return parent;
	}

	/** Option labels: the option's description, else its type's default name. */
	public String[] getItems() {
		String[] items = new String[mOptions.size()];
		for (int i = 0; i < items.length; i++) {
			PayChannel c = mOptions.get(i);
			// Example: an option of type BLUEPSMS with no desc is labelled "BLUEPSMS", and
			// GASH_PLUS_TW is labelled "GASH PLUS TW".
			items[i] = (c.desc != null && c.desc.length() > 0) ? c.desc : c.getType().getDefName();
		}
		return items;
	}

	/** Selects option i; an index outside the options clears the selection. */
	public void selectOption(int i) {
		// Example: with 3 options, selectOption(5) or selectOption(-2) sets the selection back to
		// -1.
		mSelected = (i >= 0 && i < mOptions.size()) ? i : -1;
	}

	public int getSelectedOption() {
		return mSelected;
	}

	/** The chosen option, or null while none is chosen. */
	@Override
	public PayChannel getPayChannel() {
		return mSelected == -1 ? null : mOptions.get(mSelected);
	}
}
