package org.linphone;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.app.wave.AddConferenceFragment;
import com.app.wave.AddFavoriteFragment;
import com.app.wave.AllConnectMEContacts;
import com.app.wave.ConfigurableConferenceDialer;
import com.app.wave.ConnectMEPlus;
import com.app.wave.ConnectMESettings;
import com.app.wave.ConnectMeUtil;
import com.app.wave.CostActivity;
import com.app.wave.FavoritesContacts;
import com.app.wave.HelpFragment;
import com.app.wave.LoadCisco;
import com.app.wave.PeopleNearMe;
import com.app.wave.ProfileInfo;
import com.app.wave.R;
import com.app.wave.adapters.BuddyListAdapter;
import com.app.wave.adapters.HelpDeskAdapter;
import com.app.wave.chat.AddBuddy;
import com.app.wave.chat.ChatContactsList;
import com.app.wave.chat.EditBuddy;
import com.app.wave.chat.group.AddGroupParticipantFragment;
import com.app.wave.chat.group.ChatGroupInfo;
import com.app.wave.chat.group.CreateChatGroup;
import com.app.wave.contactslist.ui.ContactsListActivity;
import com.app.wave.service.XMPPConnectService;

import java.util.Arrays;
import java.util.List;

import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneCall;
import org.linphone.ui.AddressText;

/**
 * The main screen. It hosts the app's pages in R.id.fragmentContainer and lists the top-level
 * pages in a navigation drawer (R.array.nav_drawer_items with R.array.nav_drawer_icons). The
 * dialer is the first page.
 */
public class LinphoneActivity extends FragmentActivity {

	/**
	 * The drawer's pages, in the order of R.array.nav_drawer_items.
	 */
	private static final List<FragmentsAvailable> DRAWER_PAGES = Arrays.asList(
			FragmentsAvailable.PROFILE, FragmentsAvailable.DIALER,
			FragmentsAvailable.CONNECTME_HISTORY, FragmentsAvailable.CONTACTS,
			FragmentsAvailable.ALL_CONTACTS, FragmentsAvailable.CONTACTS_LIST,
			FragmentsAvailable.FAVORITES, FragmentsAvailable.CHAT,
			FragmentsAvailable.CONFERENCE_DIALER, FragmentsAvailable.LOAD_DIRECTORY,
			FragmentsAvailable.LOAD_CISCO, FragmentsAvailable.CDR,
			FragmentsAvailable.SIGNAL_STRENGTH, FragmentsAvailable.HELP,
			FragmentsAvailable.CONNECTME_MORE);

	private static LinphoneActivity instance;

	/**
	 * The page opened last. The pages also set it when they are left.
	 */
	public static FragmentsAvailable currentFragment;

	/**
	 * The Messages page's adapters from its last load, shown at once when the page opens again.
	 */
	public static HelpDeskAdapter backedupHelpDeskAdapter;
	public static BuddyListAdapter backedupMessagesAdapter;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ArrayAdapter<String> mDrawerAdapter;
	private ActionBarDrawerToggle mDrawerToggle;
	private ContactsObserver contactsObserver;
	private boolean preferLinphoneContacts = false;
	/**
	 * Set when a chat notification opened the Messages page, which starts the chat from the
	 * push fields of ConnectMEPlus; onResume then marks the push as handled.
	 */
	private boolean chatPushHandedOn = false;

	public static LinphoneActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.main);

		// Opened from a notification, the app may not have passed the splash screen that starts
		// the SIP engine.
		if (!LinphoneService.isReady()) {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
		}
		// Any change in the device's contacts starts a new contact sync.
		contactsObserver = new ContactsObserver(new Handler());
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);

		initDrawer();
		if (savedInstanceState == null) {
			changeCurrentFragment(FragmentsAvailable.DIALER, null);
			handleIntent(getIntent());
		}
	}

	private void initDrawer() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		TypedArray icons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		final int[] iconIds = new int[icons.length()];
		for (int i = 0; i < iconIds.length; i++) {
			iconIds[i] = icons.getResourceId(i, 0);
		}
		icons.recycle();
		mDrawerAdapter = new ArrayAdapter<String>(this, R.layout.drawer_list_item, R.id.title,
				getResources().getStringArray(R.array.nav_drawer_items)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((ImageView) row.findViewById(R.id.icon)).setImageResource(iconIds[position]);
				return row;
			}
		};
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDrawerLayout.closeDrawer(mDrawerList);
				changeCurrentFragment(DRAWER_PAGES.get(position), null);
			}
		});

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
				R.string.app_name, R.string.app_name);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * The action bar's home button opens and closes the drawer; the other items go to the pages.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The Messages page has read the push by now (its view is made before the activity
		// resumes), so it does not open that chat again the next time it is shown.
		if (chatPushHandedOn) {
			chatPushHandedOn = false;
			ConnectMEPlus.isFromChatPush = "not_from_chat_push";
		}
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(contactsObserver);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Acts on what the notifications and the chat screens hand over: a missed call opens the
	 * recent calls, a chat message the Messages page, a contact shared in a chat is added to the
	 * device's contacts or shown, and a data URI (tel: or sip:) fills the dialer.
	 */
	private void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null && "from_missed_call".equals(extras.getString("is_from_chatpush"))) {
			ConnectMEPlus.isFromChatPush = "not_from_chat_push";
			changeCurrentFragment(FragmentsAvailable.CONNECTME_HISTORY, null);
		} else if (extras != null && extras.containsKey("user_to")) {
			// Arguments make it a new page, so that it reads the push even when Messages is shown.
			chatPushHandedOn = true;
			changeCurrentFragment(FragmentsAvailable.CHAT, new Bundle());
		} else if ("add_to_contact".equals(ConnectMEPlus.isFromChatPush)) {
			ConnectMEPlus.isFromChatPush = "not_from_chat_push";
			addContact(null, intent.getStringExtra("number"));
		} else if ("view_contact".equals(ConnectMEPlus.isFromChatPush)) {
			ConnectMEPlus.isFromChatPush = "not_from_chat_push";
			Contact contact = new Contact();
			contact.setPhoneNumber(ConnectMEPlus.number_from_chat);
			displayContactFromHistory(contact, false);
		} else if (intent.getData() != null) {
			Bundle dial = new Bundle();
			dial.putString("SipUri", intent.getData().getSchemeSpecificPart());
			changeCurrentFragment(FragmentsAvailable.DIALER, dial);
		}
	}

	private Fragment createPage(FragmentsAvailable type) {
		switch (type) {
		case PROFILE: return new ProfileInfo();
		case DIALER: return new DialerFragment();
		case CONNECTME_HISTORY: return new CallHistoryFragment();
		case CONTACTS: return new ContactsFragmentNew();
		case ALL_CONTACTS: return new AllConnectMEContacts();
		case CONTACTS_LIST: return new ContactsListActivity();
		case CONTACT: return new ConnectmeContact();
		case FAVORITES: return new FavoritesContacts();
		case ADD_FAVORITE: return new AddFavoriteFragment();
		case CHAT: return new ChatContactsList();
		case ADD_BUDDY: return new AddBuddy();
		case ADD_GROUP: return new CreateChatGroup();
		case GROUP_PARTICIPANTS: return new AddGroupParticipantFragment();
		case GROUP_INFO: return new ChatGroupInfo();
		case CONFERENCE_DIALER: return new ConfigurableConferenceDialer();
		case ADD_CONFERENCE: return new AddConferenceFragment();
		case LOAD_DIRECTORY: return new LoadDirectory();
		case LOAD_CISCO: return new LoadCisco();
		case CDR: return new CostActivity();
		case SIGNAL_STRENGTH: return new SignalStrengthFragment();
		case PEOPLE_NEAR_ME: return new PeopleNearMe();
		case HELP: return new HelpFragment();
		case CONNECTME_MORE: return new ConnectMESettings();
		default: throw new IllegalArgumentException("No page for " + type);
		}
	}

	/**
	 * Shows the page of the given type, with the extras as its arguments. A drawer page opened
	 * without extras replaces the pages opened before it, so back leads from it to the dialer;
	 * any other page goes on top of the page shown, so back returns to that. Asking without
	 * extras for the kind of page already shown does nothing.
	 */
	public void changeCurrentFragment(FragmentsAvailable newFragmentType, Bundle extras) {
		showPage(createPage(newFragmentType), newFragmentType, extras);
	}

	private void showPage(Fragment newFragment, FragmentsAvailable newFragmentType, Bundle extras) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment shown = fm.findFragmentById(R.id.fragmentContainer);
		if (extras == null && shown != null && shown.getClass() == newFragment.getClass()) {
			return;
		}
		newFragment.setArguments(extras);
		boolean topLevel = extras == null && DRAWER_PAGES.contains(newFragmentType);
		// Like the page's commit, this may come after the activity stopped (a save finishing in
		// the background); the back stack cannot be popped then, so the page goes on top.
		if (topLevel && !fm.isStateSaved()) {
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragmentContainer, newFragment);
		if (!topLevel || newFragmentType != FragmentsAvailable.DIALER) {
			transaction.addToBackStack(newFragmentType.toString());
		}
		transaction.commitAllowingStateLoss();
		currentFragment = newFragmentType;
	}

	/**
	 * Marks the page's drawer item; pages outside the drawer leave the mark as it is.
	 */
	public void selectMenu(FragmentsAvailable menuToTurnOn) {
		int position = DRAWER_PAGES.indexOf(menuToTurnOn);
		if (position >= 0) {
			mDrawerList.setItemChecked(position, true);
		}
	}

	public void resetSelection() {
		mDrawerList.clearChoices();
		mDrawerAdapter.notifyDataSetChanged();
	}

	/**
	 * false locks the drawer shut (ProfileInfo does so while it saves the profile), true frees
	 * it again.
	 */
	public void disableDrawer(boolean enabled) {
		mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED
				: DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerToggle.setDrawerIndicatorEnabled(enabled);
	}

	public void addDialerPage() {
		changeCurrentFragment(FragmentsAvailable.DIALER, null);
	}

	public void addCDRPage() {
		changeCurrentFragment(FragmentsAvailable.CDR, null);
	}

	public void addConferencePage() {
		changeCurrentFragment(FragmentsAvailable.ADD_CONFERENCE, null);
	}

	public void addEditConferencePage(String conferenceId, String eventId) {
		Bundle extras = new Bundle();
		extras.putString("conferenceId", conferenceId);
		extras.putString("eventId", eventId);
		changeCurrentFragment(FragmentsAvailable.ADD_CONFERENCE, extras);
	}

	public void addHelpPage() {
		changeCurrentFragment(FragmentsAvailable.HELP, null);
	}

	public void addNearPeoplePage() {
		changeCurrentFragment(FragmentsAvailable.PEOPLE_NEAR_ME, null);
	}

	public void addSettingsPage() {
		changeCurrentFragment(FragmentsAvailable.CONNECTME_MORE, null);
	}

	/**
	 * The favourites' add item: the list of contacts to add from.
	 */
	public void addContactList() {
		changeCurrentFragment(FragmentsAvailable.ADD_FAVORITE, null);
	}

	public void addChatPage() {
		changeCurrentFragment(FragmentsAvailable.CHAT, null);
	}

	public void addAddGroupPage() {
		changeCurrentFragment(FragmentsAvailable.ADD_GROUP, null);
	}

	public void addAddBuddyPage() {
		changeCurrentFragment(FragmentsAvailable.ADD_BUDDY, null);
	}

	/**
	 * Renaming or removing a buddy: the page acts on the chat service's connection, and reads the
	 * buddy's JID and name before its view is made.
	 */
	public void addEditBuddyPage(String jid, String name) {
		EditBuddy page = new EditBuddy();
		page.connection = XMPPConnectService.connection;
		page.buddyEmailtoEdit = jid;
		page.buddyNametoEdit = name;
		showPage(page, FragmentsAvailable.EDIT_BUDDY, null);
	}

	public void addGroupInfoPage(String roomJid, String subject) {
		Bundle extras = new Bundle();
		extras.putString("jabberID", roomJid);
		extras.putString("subject", subject);
		changeCurrentFragment(FragmentsAvailable.GROUP_INFO, extras);
	}

	public void addGroupParticipantPage(String subject) {
		addGroupParticipantPage(subject, null, null);
	}

	/**
	 * The participant page uploads the icon; it takes no thumbnail, so that is not handed on.
	 */
	public void addGroupParticipantPage(String subject, byte[] icon, byte[] thumbnail) {
		Bundle extras = new Bundle();
		extras.putString("subjectName", subject);
		extras.putByteArray("groupIcon", icon);
		changeCurrentFragment(FragmentsAvailable.GROUP_PARTICIPANTS, extras);
	}

	public void setLinphoneContactsPrefered(boolean isPrefered) {
		preferLinphoneContacts = isPrefered;
	}

	public boolean isLinphoneContactsPrefered() {
		return preferLinphoneContacts;
	}

	public void displayContacts(boolean chatOnly) {
		Bundle extras = new Bundle();
		extras.putBoolean("ChatAddressOnly", chatOnly);
		changeCurrentFragment(FragmentsAvailable.CONTACTS, extras);
	}

	/**
	 * The contacts page in edit mode: the contact tapped there is opened in the contact editor
	 * with the given number added.
	 */
	public void displayContactsForEdition(String sipAddress) {
		Bundle extras = new Bundle();
		extras.putBoolean("EditOnClick", true);
		extras.putString("SipAddress", sipAddress);
		changeCurrentFragment(FragmentsAvailable.CONTACTS, extras);
	}

	/**
	 * The contact's page; the message button there shares contactToCopy when one is given. A
	 * device contact comes without a number: the page gets its first, without "+", "-" and spaces.
	 */
	public void displayContact(Contact contact, Contact contactToCopy, boolean chatAddressOnly) {
		if (contact.getPhoneNumber() == null) {
			List<String> numbers = Compatibility.extractContactNumbersAndAddresses(contact.getID(), getContentResolver());
			contact.setPhoneNumber(numbers.get(0).replaceAll("[+\\-\\s]", ""));
		}
		displayConnectmeContacts(contact, contactToCopy);
	}

	public void displayConnectmeContacts(Contact contact, Contact contactToCopy) {
		Bundle extras = new Bundle();
		extras.putSerializable("ContactToDisplay", contact);
		extras.putSerializable("ContactToCopy", contactToCopy);
		changeCurrentFragment(FragmentsAvailable.CONTACT, extras);
	}

	/**
	 * The contact's page for a number; the name is looked up in the device's contacts (the number
	 * itself when none matches).
	 */
	public void displayContactFromHistory(Contact contact, boolean chatOnly) {
		contact.setName(new ConnectMeUtil().getContactName(contact.getPhoneNumber(), getContentResolver()));
		displayConnectmeContacts(contact, null);
	}

	/**
	 * Hands the contact to the device's contact editor, with the number to add.
	 */
	public void editContact(Contact contact, String sipAddress) {
		Intent intent = new Intent(Intent.ACTION_EDIT,
				Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact.getID()));
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, sipAddress);
		intent.putExtra("finishActivityOnSaveCompleted", true);
		startActivity(intent);
	}

	/**
	 * Opens the device's contact editor on a new contact holding the number.
	 */
	public void addContact(Contact contact, String sipAddress) {
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, sipAddress);
		startActivity(intent);
	}

	/**
	 * A new cursor over the device's contacts for each caller, since each keeps its own.
	 */
	public Cursor getAllContactsCursor() {
		return Compatibility.getContactsCursor(getContentResolver());
	}

	/**
	 * The device's contact rows that hold a SIP address.
	 */
	public Cursor getSIPContactsCursor() {
		return getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.MIMETYPE + " = ?",
				new String[] { ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE }, null);
	}

	public void startContactService() {
		startService(new Intent(this, ContactService.class));
	}

	public void startContactRefreshService() {
		startService(new Intent(this, ContactRefreshService.class));
	}

	/**
	 * Shows the number in the dialer and calls it, unless a call is already running.
	 */
	public void setAddresGoToDialerAndCall(String number, String name, Uri photo) {
		Bundle extras = new Bundle();
		extras.putString("SipUri", number);
		extras.putString("DisplayName", name);
		changeCurrentFragment(FragmentsAvailable.DIALER, extras);

		AddressText address = new AddressText(this, null);
		address.setDisplayedName(name);
		address.setText(number);
		if (LinphoneManager.getLc().getCallsNb() == 0) {
			LinphoneManager.getInstance().newOutgoingCall(address);
		}
	}

	public void startIncallActivity(LinphoneCall call) {
		startActivity(new Intent(this, InCallActivity.class));
	}

	/**
	 * The in-call screen has no video of its own, so a video call opens it too.
	 */
	public void startVideoActivity(LinphoneCall call) {
		startIncallActivity(call);
	}
}
