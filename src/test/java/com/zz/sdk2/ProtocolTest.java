/*
 * Opens each register screen directly, checks whether its game-rule link shows, clicks a link and
 * checks the ProtocolActivity it starts. The checks cover that activity's title string and the
 * start of its text. Under the default locale the game-rule link is gone and only the agreement
 * link is followed. With the zh-rTW qualifier the game-rule link shows and opens the game rules.
 * Each test calls sdk() before any screen launches.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The register screens' agreement and game-rule links open ProtocolActivity with its raw texts. */
public class ProtocolTest extends SdkTestCase {
	/**
	 * Opens a register screen, checks its game-rule link's visibility, clicks a link and checks the title and text
	 * of the ProtocolActivity it started.
	 */
	private void checkLink(Class<? extends Activity> screen, int gameRule, int visibility, int link, int title,
			String start) {
		Activity from = launch(new Intent(app, screen));
		Dialog d = latestDialog();
		// The game-rule view is checked even when a different link is clicked, so the visibility
		// rule is tested on every screen.
		assertEquals(visibility, d.findViewById(gameRule).getVisibility());
		click(d, link);
		// ProtocolActivity is launched from the intent the register screen started, which makes
		// its dialog the latest.
		launch(nextStarted(from));
		Dialog p = latestDialog();
		assertEquals(app.getString(title), text(p, R.id.jar_dialog_protocol_title));
		assertTrue(text(p, R.id.jar_dialog_protocol_tv).startsWith(start));
	}

	@Test
	public void agreementLinkOpensTheAgreementAndTheGameRuleIsHiddenOutsideTaiwan() {
		sdk();
		checkLink(RegisterActivity.class, R.id.jar_dialog_register_game_rule, View.GONE,
				R.id.jar_dialog_register_agreement, R.string.jar_protocol, "USER AGREEMENT\n");
		checkLink(RegisterPhoneActivity.class, R.id.jar_dialog_register_phone_game_rule, View.GONE,
				R.id.jar_dialog_register_phone_agreement, R.string.jar_protocol, "USER AGREEMENT\n");
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void gameRuleLinkShowsInTaiwanAndOpensTheGameRules() {
		sdk();
		checkLink(RegisterActivity.class, R.id.jar_dialog_register_game_rule, View.VISIBLE,
				R.id.jar_dialog_register_game_rule, R.string.jar_protocol_game_rule, "GAME RULES\n");
		checkLink(RegisterPhoneActivity.class, R.id.jar_dialog_register_phone_game_rule, View.VISIBLE,
				R.id.jar_dialog_register_phone_game_rule, R.string.jar_protocol_game_rule, "GAME RULES\n");
	}
}
