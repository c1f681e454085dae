package com.zz.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;

/** R, the manifest, the layouts and the types join: startLogin opens the first login dialog with its buttons. */
public class FirstDialogTest extends SdkTestCase {
	@Test
	public void startLoginOpensTheFirstDialog() {
		sdk().startLogin(null);
		launch(nextStarted());
		Dialog d = latestDialog();
		assertEquals(true, d.isShowing());
		assertNotNull(d.findViewById(R.id.jar_dialog_login_first_btn_fast));
		assertNotNull(d.findViewById(R.id.jar_dialog_login_first_btn_login));
		assertNotNull(d.findViewById(R.id.jar_dialog_login_other_fb_loginbutton));
		assertEquals(View.GONE, d.findViewById(R.id.jar_dialog_login_other_gl).getVisibility());
	}
}
