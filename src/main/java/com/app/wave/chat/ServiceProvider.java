package com.app.wave.chat;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.bookmarks.Bookmarks;
import org.jivesoftware.smackx.disco.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.disco.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.jivesoftware.smackx.muc.provider.MUCAdminProvider;
import org.jivesoftware.smackx.muc.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jivesoftware.smackx.pubsub.provider.PubSubProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.jivesoftware.smackx.xdata.provider.DataFormProvider;

/**
 * Registers the parsers for the XMPP packets that the chat service and the group screens
 * exchange, so that they arrive as their Smack types.
 */
public class ServiceProvider {

	public static void Register_Providers(ProviderManager pm) {
		// Rooms: invitations and occupants, members and owners, configuration forms
		pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());
		pm.addExtensionProvider("x", "jabber:x:data", new DataFormProvider());

		// Delivery receipts
		pm.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
		pm.addExtensionProvider("request", "urn:xmpp:receipts", new DeliveryReceiptRequest.Provider());

		// The vCard that announces the client's features
		pm.addIQProvider("vCard", "vcard-temp", new VCardProvider());

		// Service discovery, used for joined rooms and room items
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());

		// Bookmarked rooms, kept in private storage
		pm.addIQProvider("query", "jabber:iq:private", new PrivateDataManager.PrivateDataIQProvider());
		PrivateDataManager.addPrivateDataProvider("storage", "storage:bookmarks", new Bookmarks.Provider());

		// Publish-subscribe nodes of the group screens
		pm.addIQProvider("pubsub", "http://jabber.org/protocol/pubsub", new PubSubProvider());
		pm.addIQProvider("pubsub", "http://jabber.org/protocol/pubsub#owner", new PubSubProvider());
	}
}
