/*
 * Calls the Facebook share and AIHelp methods of SDKManager and reads what reached FacebookStandIn
 * and AIHelpStandIn. Their state is static, so startGame clears it before each test and starts a
 * plain activity to act as the game. Share callbacks append to heard, whose order shows the order
 * of the outcomes.
 */
package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.zz.sdk2.aihelp.AIHelper;
import com.zz.sdk2.listener.FBShareListener;
import com.zz.sdk2.stubs.AIHelpStandIn;
import com.zz.sdk2.stubs.FacebookStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Facebook share and the AIHelp support calls, made through SDKManager as a game makes them. */
public class OutsideServicesTest extends SdkTestCase {
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Each callback appends one entry; onError drops the message and records only "error".
	 */
	private final FBShareListener shareListener = new FBShareListener() {
		public void onSuccess(String postId) {
			heard.add("success " + postId);
		}

		public void onCancel() {
			heard.add("cancel");
		}

		public void onError(String message) {
			heard.add("error");
		}
	};
	private Activity game;

	@Before
	public void startGame() {
		FacebookStandIn.clearUser();
		// Static lists carry over from earlier tests unless cleared here.
		FacebookStandIn.shares.clear();
		FacebookStandIn.results.clear();
		FacebookStandIn.setNextShareCancelled(false);
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void facebookSharesReportTheirOutcome() {
		// Not signed in to Facebook: the share fails.
		SDKManager.openFBShareLink(game, "T", "D", "http://game.example/news", null, shareListener);
		idle();
		assertEquals(Arrays.asList("error"), heard);

		FacebookStandIn.setUser("fb7", "Ann", "fb-token");
		// Logs in with the first dialog's Facebook button, so later shares have a signed-in user.
		Intent login = loginFromFirstDialog(R.id.jar_dialog_login_other_fb_loginbutton);
		assertEquals("fb7", login.getStringExtra(SDKManager.IBaseListener.K_FACEBOOK_ID));

		Bitmap photo = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		Uri video = Uri.parse("file:///sdcard/clip.mp4");
		SDKManager.openFBShareLink(game, "Title", "Desc", "http://game.example/news", "http://game.example/i.png",
				shareListener);
		SDKManager.openFBSharePhoto(game, photo, shareListener);
		SDKManager.openFBShareVideo(game, video, shareListener);
		idle();
		// The failed share is recorded too, at index 0, so the link, photo and video are at 1, 2
		// and 3.
		assertEquals(Arrays.asList("error", "success fb7_2", "success fb7_3", "success fb7_4"), heard);
		FacebookStandIn.Share link = FacebookStandIn.shares.get(1);
		assertEquals(Arrays.asList("link", "Title", "Desc", "http://game.example/news", "http://game.example/i.png"),
				Arrays.asList(link.kind, link.title, link.description, link.url, link.imageUrl));
		// The share is made with the game's activity, the same object passed in.
		assertSame(game, link.activity);
		assertSame(photo, FacebookStandIn.shares.get(2).photo);
		assertEquals(video, FacebookStandIn.shares.get(3).video);

		// The game hands its activity results on to Facebook.
		Intent data = new Intent();
		// The request code, result code and Intent go on unchanged, the Intent as the same object.
		SDKManager.onFBActivityResult(game, 4711, Activity.RESULT_OK, data);
		FacebookStandIn.Result r = FacebookStandIn.results.get(FacebookStandIn.results.size() - 1);
		assertEquals(Arrays.asList(4711, Activity.RESULT_OK), Arrays.asList(r.requestCode, r.resultCode));
		assertSame(data, r.data);
	}

	@Test
	public void aiHelpCallsReachTheSupportSdk() {
		SDKManager.initAIHelper(game);
		SDKManager.setAI_SDKLanguage("vi");
		SDKManager.setAI_GameName("Dragon");
		SDKManager.setAI_UserId("u42");
		SDKManager.setAI_UserName("Ann");
		SDKManager.setAI_ServerId("s9");
		SDKManager.AI_RegisterDeviceToken("push-token");
		// Each setter's value reaches AIHelpStandIn as given.
		assertSame(game, AIHelpStandIn.initActivity);
		assertEquals(Arrays.asList("vi", "Dragon", "u42", "Ann", "s9", "push-token"), Arrays.asList(
				AIHelpStandIn.language, AIHelpStandIn.gameName, AIHelpStandIn.userId, AIHelpStandIn.userName,
				AIHelpStandIn.serverId, AIHelpStandIn.deviceToken));
		// The SDK's own FAQ entry stays off: ZZSDKConfig switches AIHelp off.
		assertFalse(AIHelper.isEnabled());

		HashMap<String, String> params = new HashMap<String, String>();
		// showAI_Elva is called on the instance from sdk(); the other AIHelp calls are static.
		sdk().showAI_Elva(game, "Server A", "s1", "Knight", "r5", params);
		assertEquals(Arrays.asList("elva", "Server A", "s1", "Knight", "r5"), Arrays.asList(AIHelpStandIn.lastScreen,
				AIHelpStandIn.serverName, AIHelpStandIn.serverId, AIHelpStandIn.roleName, AIHelpStandIn.roleId));
		// The same map object is passed on, not a copy.
		assertSame(params, AIHelpStandIn.lastParams);
		SDKManager.showAI_FAQs(game, params);
		assertEquals("faqs", AIHelpStandIn.lastScreen);
		SDKManager.showAI_SingleFAQ(game, "10165", params);
		// A single FAQ records its id as lastScreenId; a section does the same below.
		assertEquals(Arrays.asList("faq", "10165"), Arrays.asList(AIHelpStandIn.lastScreen, AIHelpStandIn.lastScreenId));
		SDKManager.showAI_FAQSection(game, "sec-2", params);
		assertEquals(Arrays.asList("faqSection", "sec-2"),
				Arrays.asList(AIHelpStandIn.lastScreen, AIHelpStandIn.lastScreenId));
	}
}
