package com.meltetec.mandrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.meltetec.mandrill.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginJobsTest extends AppTest {

	@Test
	public void startShowsWelcomeWithoutKey() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNotNull(Util.appContext);
		assertEquals(View.VISIBLE, login.findViewById(R.id.welcome).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.password).getVisibility());
	}
}
