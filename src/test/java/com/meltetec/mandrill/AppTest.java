package com.meltetec.mandrill;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** Starts the stand-ins with the test's own account data and points the app at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected StubServer stubs;

	@Before
	public void startStubs() throws Exception {
		stubs = new StubServer(0, StubServer.readAccount("src/test/resources/account.json"));
		stubs.pointAppHere();
	}

	@After
	public void stopStubs() {
		stubs.stop();
	}

	/** Runs the main looper until the condition holds, while background requests finish. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
