/*
 * Tests the message list, its filters and search, the message detail screen, MessageAdapter's
 * filter syntax and Message parsing. openActivity clears the shared static
 * ActivityActivity.messages and reaches the list through login and the dashboard's search button.
 * It then waits until the adapter lists all six messages in ALL order. Detail tests click rows by
 * position, so they depend on that order. The last two tests build Message objects from JSON
 * directly, without any screen.
 */
package com.meltetec.mandrill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetec.mandrill.adapter.MessageAdapter;
import com.meltetec.mandrill.model.Message;
import com.meltetec.mandrill.util.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends AppTest {

	/** The test data's messages, newest first. */
	private static final String[] ALL = { "ann@a.test", "Bob@b.test", "cat@c.test", "dan@d.test", "eve@e.test", "fay@a.test" };

	private ActivityActivity_ openActivity() {
		// The static list outlives each activity, and clearing it makes every test start from an
		// empty list.
		ActivityActivity.messages = null;
		Util.setPref("api_key_key", "test-key");
		Robolectric.buildActivity(LoginActivity.class).setup();
		DashboardActivity dashboard = follow(DashboardActivity.class);
		dashboard.findViewById(R.id.searchButton).performClick();
		final ActivityActivity_ activity = follow(ActivityActivity_.class);
		// The adapter stays null until the first answer is handled, so the test waits for it
		// before comparing rows.
		waitFor(() -> activity.getListAdapter() != null);
		waitForList(activity, ALL);
		return activity;
	}

	private static List<String> listed(ActivityActivity activity) {
		List<String> emails = new ArrayList<String>();
		MessageAdapter adapter = (MessageAdapter) activity.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			emails.add(adapter.getItem(i).getEmail());
		}
		return emails;
	}

	private static void waitForList(final ActivityActivity activity, String... emails) {
		final List<String> expected = Arrays.asList(emails);
		waitFor(() -> listed(activity).equals(expected));
	}

	@Test
	public void listsMessagesWithStateIconsAndFilters() {
		ActivityActivity_ activity = openActivity();
		assertTrue(activity.getIntent().getBooleanExtra("fromDashboard", false));
		ListView list = activity.getListView();
		// Sent messages show positive, the soft bounce neutral, and the hard bounce and the reject
		// negative.
		int[] icons = { R.drawable.status_positive, R.drawable.status_positive, R.drawable.status_neutral,
				R.drawable.status_negative, R.drawable.status_negative, R.drawable.status_positive };
		for (int i = 0; i < icons.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(listed(activity).get(i), ((TextView) row.findViewById(R.id.email)).getText().toString());
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.stateImage)).getDrawable()).getCreatedFromResId());
		}
		assertEquals("Sale", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.subject)).getText().toString());

		View all = activity.findViewById(R.id.filter_all);
		View bounced = activity.findViewById(R.id.filter_bounced);
		View rejected = activity.findViewById(R.id.filter_rejected);
		bounced.performClick();
		// Bounced keeps both the soft and the hard bounce, cat and dan.
		waitForList(activity, "cat@c.test", "dan@d.test");
		assertTrue(bounced.isSelected());
		assertFalse(all.isSelected() || rejected.isSelected());
		rejected.performClick();
		waitForList(activity, "eve@e.test");
		assertTrue(rejected.isSelected());
		assertFalse(all.isSelected() || bounced.isSelected());
		all.performClick();
		waitForList(activity, ALL);
		assertTrue(all.isSelected());

		// Backing out of the full list clears the static messages.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertNull(ActivityActivity.messages);
	}

	@Test
	public void searchNarrowsByAddressWithinTheFilter() {
		ActivityActivity_ loaded = openActivity();
		// Query A matches addresses case-insensitively: ann, cat, dan and fay contain an a, while
		// Bob and eve do not.
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(loaded, ActivityActivity_.class).putExtra(SearchManager.QUERY, "A");
		ActivityActivity_ results = Robolectric.buildActivity(ActivityActivity_.class, search).setup().get();
		waitForList(results, "ann@a.test", "cat@c.test", "dan@d.test", "fay@a.test");
		assertEquals("Search Results", results.getTitle().toString());
		// The filter narrows the search results, so bounced within those four leaves cat and dan.
		results.findViewById(R.id.filter_bounced).performClick();
		waitForList(results, "cat@c.test", "dan@d.test");
		results.onBackPressed();
		assertTrue(results.isFinishing());
		// Backing out of search results keeps the shared list of six for the screen beneath.
		assertEquals(6, ActivityActivity.messages.size());
	}

	private MessageActivity_ openMessage(ActivityActivity_ activity, int position) {
		// The position indexes rows in ALL order.
		shadowOf(activity.getListView()).performItemClick(position);
		return follow(MessageActivity_.class);
	}

	private static String text(MessageActivity_ m, int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	private static int background(MessageActivity_ m, int id) {
		return ((ColorDrawable) m.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void messageDetailByState() {
		ActivityActivity_ activity = openActivity();
		MessageActivity_ sent = openMessage(activity, 0);
		assertEquals("ann@a.test", text(sent, R.id.email));
		assertEquals("Sale", text(sent, R.id.subject));
		assertEquals("news@s.test", text(sent, R.id.sender));
		assertEquals("Sent", text(sent, R.id.state));
		assertFalse(text(sent, R.id.sendTime).isEmpty());
		// A sent message shows light blue on its state label and medium blue behind it.
		assertEquals(sent.getResources().getColor(R.color.mandrill_lightblue), background(sent, R.id.state));
		assertEquals(sent.getResources().getColor(R.color.mandrill_medblue), background(sent, R.id.stateLayout));
		assertEquals(View.VISIBLE, sent.findViewById(R.id.opensAndClicks).getVisibility());
		assertEquals("2", text(sent, R.id.opens));
		assertEquals("1", text(sent, R.id.clicks));
		assertEquals(View.GONE, sent.findViewById(R.id.details).getVisibility());

		// With no opens on row 1, a message replaces the opens and clicks block.
		MessageActivity_ unopened = openMessage(activity, 1);
		assertEquals(View.VISIBLE, unopened.findViewById(R.id.activityMessage).getVisibility());
		assertEquals(View.GONE, unopened.findViewById(R.id.opensAndClicks).getVisibility());

		MessageActivity_ soft = openMessage(activity, 2);
		// A soft bounce shows its diagnostic text and a medium orange label.
		assertEquals("452 Mailbox full", text(soft, R.id.details));
		assertEquals(soft.getResources().getColor(R.color.mandrill_medorange), background(soft, R.id.state));

		MessageActivity_ bounced = openMessage(activity, 3);
		assertEquals("Unknown", text(bounced, R.id.details));
		assertEquals(bounced.getResources().getColor(R.color.mandrill_darkred), background(bounced, R.id.stateLayout));

		// The rejected message's details fill in only later, so the test polls for them.
		final MessageActivity_ rejected = openMessage(activity, 4);
		waitFor(() -> text(rejected, R.id.details).equals("Bounced hard before"));
	}

	@Test
	public void copyOrEmailTheAddress() {
		ActivityActivity_ activity = openActivity();
		MessageActivity_ message = openMessage(activity, 2);

		message.findViewById(R.id.emailButton).performClick();
		// Item 0 copies the address and item 1 sends a mail through a chooser.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) message.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("cat@c.test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied cat@c.test to clipboard", ShadowToast.getTextOfLatestToast());

		message.findViewById(R.id.emailButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "cat@c.test" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		// The body names the subject and the state, then ends with the diagnostic.
		assertTrue(body, body.contains("Sale was Soft-bounced on ") && body.endsWith("452 Mailbox full"));
	}

	@Test
	public void adapterFilterRules() throws Exception {
		List<Message> messages = new ArrayList<Message>();
		// Each entry is written as email:state.
		for (String m : Arrays.asList("Ann@x.test:soft-bounced", "bob@x.test:bounced", "ann@y.test:sent")) {
			String[] parts = m.split(":");
			messages.add(new Message(new JSONObject().put("email", parts[0]).put("state", parts[1])));
		}
		final MessageAdapter adapter = new MessageAdapter(RuntimeEnvironment.getApplication(), messages);
		// The filter string is state:query; bounced also matches soft-bounced and ANN matches Ann
		// regardless of case, so only the first message remains.
		adapter.getFilter().filter("bounced:ANN");
		waitFor(() -> adapter.getCount() == 1);
		assertSame(messages.get(0), adapter.getItem(0));
		// all:ann keeps both ann addresses.
		adapter.getFilter().filter("all:ann");
		waitFor(() -> adapter.getCount() == 2);
		// Without a colon, only the state is matched.
		adapter.getFilter().filter("sent");
		waitFor(() -> adapter.getCount() == 1);
		adapter.getFilter().filter("all");
		waitFor(() -> adapter.getCount() == 3);
		// all restores the full list in its original order.
		assertSame(messages.get(2), adapter.getItem(2));
	}

	@Test
	public void messageParsing() throws Exception {
		Message message = new Message(new JSONObject("{\"ts\":1700000000,\"sender\":\"s@x.test\",\"subject\":\"Hi\","
				+ "\"email\":\"r@x.test\",\"state\":\"bounced\",\"opens\":3,\"clicks\":2,\"diag\":\"550 gone\"}"));
		// ts is in seconds, so the expected date uses the same value times 1000.
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(1700000000000L)),
				message.getFriendlyDate());
		assertEquals("550 gone", message.getDiag());
		assertEquals(3, message.getOpens());
		assertEquals(2, message.getClicks());
		// A missing diag stays null rather than becoming an empty string.
		assertNull(new Message(new JSONObject("{\"state\":\"sent\"}")).getDiag());
	}
}
