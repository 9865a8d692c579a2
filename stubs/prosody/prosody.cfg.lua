-- Stand-in for the app's XMPP server: Debian's prosody on 127.0.0.1:5222, started by stubs/start.sh,
-- which sets WAVE_STATE to the state directory (data, TLS key and certificate) and WAVE_STUBS to stubs/;
-- it logs to its console.
run_as_root = true
data_path = ENV_WAVE_STATE .. "/prosody"
log = { info = "*console" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
plugin_paths = { ENV_WAVE_STUBS .. "/prosody" }
modules_enabled = { "disco", "roster", "saslauth", "tls", "private", "vcard_legacy", "offline", "ping", "app_client" }
modules_disabled = { "s2s", "s2s_auth_certs" }
authentication = "internal_hashed"
c2s_require_encryption = true
certificates = ENV_WAVE_STATE
ssl = { certificate = ENV_WAVE_STATE .. "/server.pem", key = ENV_WAVE_STATE .. "/server.key" }

VirtualHost "ec2.wave.example"

Component "conference.ec2.wave.example" "muc"
	modules_enabled = { "app_client" }
