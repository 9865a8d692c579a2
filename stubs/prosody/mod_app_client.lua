-- Part of the XMPP stand-in: meets three habits of the Smack 4.0 client that the app uses. SASL PLAIN may
-- name the user as a bare JID ("user@host"), the form in which XMPPConnectService logs in; in the
-- self-presence of a new room, status 201 comes last, since Smack 4.0 keeps only the last status; and, on
-- the MUC component, a subject set again unchanged is still reflected, as Smack's changeSubject waits for
-- that echo (the app sets a new group's subject once for each member it invites).
local nodeprep = require "util.encodings".stringprep.nodeprep;
local st = require "util.stanza";

if module:get_host_type() == "component" then
	module:hook("muc-occupant-groupchat", function(event)
		local room, stanza, occupant = event.room, event.stanza, event.occupant;
		local subject = stanza:get_child_text("subject");
		if not subject or stanza:get_child("body") or not occupant then return; end
		local from, current = room:get_subject();
		if from == occupant.nick and current == subject then
			room:broadcast_message(st.message({ type = "groupchat", from = from }):tag("subject"):text(subject):up());
			return true;
		end
	end, 30);
	return;
end

local suffix = "@" .. module.host;

module:hook("stream-features", function(event)
	local handler = event.origin.sasl_handler;
	if handler then
		handler.profile.nodeprep = function(username)
			if username:sub(-#suffix) == suffix then username = username:sub(1, -#suffix - 1); end
			return nodeprep(username);
		end;
	end
end, -1);

module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", "http://jabber.org/protocol/muc#user");
	if not x then return; end
	for status in x:childtags("status") do
		if status.attr.code == "201" then
			x:maptags(function(tag) if tag ~= status then return tag; end end);
			x:add_direct_child(status);
			return;
		end
	end
end, 10);
