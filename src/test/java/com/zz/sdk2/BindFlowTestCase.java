package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

/** Helpers of the bind, unbind and bind-prompt tests: a quick login that keeps the token, and setup through the server. */
abstract class BindFlowTestCase extends SdkTestCase {
	/** The guest account that the first quick login on a fresh server creates. */
	static final String GUEST = "guest_10001";
	final List<Intent> results = new ArrayList<Intent>();

	/** Quick login from the first dialog through the startLogin that keeps the token for startBind/startUnbind. */
	Intent quickLogin() {
		final int before = results.size();
		sdk().startLogin(results::add, false, false);
		launch(nextStarted());
		click(latestDialog(), R.id.jar_dialog_login_first_btn_fast);
		waitFor(() -> results.size() > before);
		return results.get(before);
	}

	/** startBind or startUnbind: LoadUserInfoActivity loads the user, closes its spinner and opens ChooseBindWayActivity. */
	ChooseBindWayActivity openChooser(boolean bind) {
		if (bind) {
			sdk().startBind();
		} else {
			sdk().startUnbind();
		}
		LoadUserInfoActivity loader = launch(nextStarted());
		Dialog loading = latestDialog();
		waitFor(loader::isFinishing);
		assertFalse(loading.isShowing());
		Intent it = nextStarted(loader);
		assertEquals(bind ? 0 : 1, it.getIntExtra("choose_type", -1));
		return launch(it);
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	void waitForToast(int resId) {
		String s = app.getString(resId);
		waitFor(() -> s.equals(lastToast()));
	}

	/** A wrong SMS code is refused with its message and the screen stays; the right code finishes the screen. */
	void enterWrongThenRightCode(Activity screen, Dialog d, int input, int commit, String code) {
		EditText codeInput = (EditText) d.findViewById(input);
		codeInput.setText(code + "9");
		click(d, commit);
		waitForToast(R.string.jar_verify_verification_code_error);
		assertFalse(screen.isFinishing());
		codeInput.setText(code);
		click(d, commit);
		waitFor(screen::isFinishing);
	}

	/** Opens a mail link as the player's mail program would. */
	static void open(String link) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	/** Sets up state on the server directly, as the SDK would send it; the answer must be a success. */
	JSONObject post(String op, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + op).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(b.toString().getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			JSONObject answer = new JSONObject(in.useDelimiter("\\A").next());
			assertEquals(op, 0, answer.getInt("codes"));
			return answer;
		}
	}
}
