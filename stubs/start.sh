#!/bin/bash
# Starts (start) or stops (stop) the stand-in servers on loopback: the backend (Backend.java, ports 443
# and 80), prosody (XMPP, 5222), dynalite (DynamoDB, 4567) and s3rver (S3, 4568). State, keys, logs and
# pid files live in stubs/.state/ (not tracked; "mvn clean" leaves it alone).
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
STATE=$STUBS/.state
export WAVE_STATE=$STATE WAVE_STUBS=$STUBS
PASS=changeit

running() { [ -f "$STATE/$1.pid" ] && kill -0 "$(cat "$STATE/$1.pid")" 2>/dev/null; }

# launch NAME COMMAND...: runs the command in the background unless NAME is already running
launch() {
	local name=$1; shift
	running "$name" && return
	nohup "$@" >"$STATE/$name.log" 2>&1 &
	echo $! >"$STATE/$name.pid"
}

# wait_for NAME COMMAND...: waits up to 60 s until the command succeeds
wait_for() {
	local name=$1; shift
	for _ in $(seq 120); do "$@" >/dev/null 2>&1 && return; running "$name" || break; sleep 0.5; done
	echo "$name did not start; see $STATE/$name.log" >&2; exit 1
}

ddb() {
	curl -s -X POST http://127.0.0.1:4567/ -H "X-Amz-Target: DynamoDB_20120810.$1" \
		-H 'Content-Type: application/x-amz-json-1.0' -H 'X-Amz-Date: 20240101T000000Z' \
		-H 'Authorization: AWS4-HMAC-SHA256 Credential=ACCESS_KEY_PLACEHOLDER/20240101/us-east-1/dynamodb/aws4_request, SignedHeaders=host;x-amz-date, Signature=0' \
		-d "$2"
}

make_keys() {
	[ -f "$STATE/truststore.p12" ] && return
	cd "$STATE"
	local names
	names=$(grep -v '^#' "$STUBS/hosts" | awk '{for (i = 2; i <= NF; i++) printf "DNS:%s,", $i}')
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout ca.key -out ca.pem -subj "/CN=Wave stand-ins local CA" \
		-addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
	openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=soap-backend.example" 2>/dev/null
	printf 'subjectAltName=%sIP:127.0.0.1\nextendedKeyUsage=serverAuth\n' "$names" >server.ext
	openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 -extfile server.ext -out server.pem 2>/dev/null
	openssl pkcs12 -export -in server.pem -inkey server.key -certfile ca.pem -name server -out server.p12 -passout pass:$PASS
	keytool -importcert -noprompt -alias wave-ca -file ca.pem -keystore truststore.p12 -storetype PKCS12 -storepass $PASS >/dev/null 2>&1
	rm -f server.csr server.ext ca.srl
	cd - >/dev/null
}

start() {
	command -v prosody >/dev/null || { apt-get update -qq && RUNLEVEL=1 apt-get install -y -qq prosody >/dev/null; }
	[ -d "$STUBS/node_modules" ] || (cd "$STUBS" && npm ci --no-audit --no-fund >/dev/null)
	mkdir -p "$STATE/prosody" "$STATE/dynalite" "$STATE/s3"
	make_keys

	launch dynalite node "$STUBS/node_modules/dynalite/cli.js" --host 127.0.0.1 --port 4567 --path "$STATE/dynalite" --createTableMs 0
	launch s3rver node "$STUBS/s3.js" "$STATE/s3"
	launch prosody prosody --config "$STUBS/prosody/prosody.cfg.lua"
	wait_for dynalite ddb ListTables '{}'
	wait_for s3rver curl -s -o /dev/null http://127.0.0.1:4568/wave-media
	wait_for prosody bash -c 'exec 3<>/dev/tcp/127.0.0.1/5222'

	ddb CreateTable '{"TableName":"directory","AttributeDefinitions":[{"AttributeName":"name","AttributeType":"S"}],
		"KeySchema":[{"AttributeName":"name","KeyType":"HASH"}],
		"ProvisionedThroughput":{"ReadCapacityUnits":5,"WriteCapacityUnits":5}}' >/dev/null
	ddb CreateTable '{"TableName":"wave_cdr","AttributeDefinitions":[{"AttributeName":"phonenumber","AttributeType":"N"},
		{"AttributeName":"starttime","AttributeType":"S"}],
		"KeySchema":[{"AttributeName":"phonenumber","KeyType":"HASH"},{"AttributeName":"starttime","KeyType":"RANGE"}],
		"ProvisionedThroughput":{"ReadCapacityUnits":5,"WriteCapacityUnits":5}}' >/dev/null
	ddb CreateTable '{"TableName":"waveTrackNearByPeople","AttributeDefinitions":[{"AttributeName":"hashKey","AttributeType":"N"},
		{"AttributeName":"rangeKey","AttributeType":"S"},{"AttributeName":"schoolName","AttributeType":"S"}],
		"KeySchema":[{"AttributeName":"hashKey","KeyType":"HASH"},{"AttributeName":"rangeKey","KeyType":"RANGE"}],
		"GlobalSecondaryIndexes":[{"IndexName":"schoolName-index","KeySchema":[{"AttributeName":"schoolName","KeyType":"HASH"}],
		"Projection":{"ProjectionType":"ALL"},"ProvisionedThroughput":{"ReadCapacityUnits":5,"WriteCapacityUnits":5}}],
		"ProvisionedThroughput":{"ReadCapacityUnits":5,"WriteCapacityUnits":5}}' >/dev/null
	while IFS=$'\t' read -r name office ext; do
		ddb PutItem "{\"TableName\":\"directory\",\"Item\":{\"name\":{\"S\":\"$name\"},\"office\":{\"S\":\"$office\"},\"extension\":{\"N\":\"$ext\"}}}" >/dev/null
	done <"$STUBS/backend/directory.tsv"

	launch backend java "$STUBS/backend/Backend.java" "$STATE" "$STUBS"
	wait_for backend curl -sf --cacert "$STATE/ca.pem" --resolve faq-host.example:443:127.0.0.1 https://faq-host.example/faq

	echo "dynalite (DynamoDB)  127.0.0.1:4567  tables directory, wave_cdr, waveTrackNearByPeople"
	echo "s3rver (S3)          127.0.0.1:4568  bucket wave-media"
	echo "prosody (XMPP)       127.0.0.1:5222  ec2.wave.example, conference.ec2.wave.example"
	echo "backend              127.0.0.1:443, 127.0.0.1:80  SMS codes in $STATE/sms.log"
	echo "JVM options: -Djdk.net.hosts.file=$STUBS/hosts -Djavax.net.ssl.trustStore=$STATE/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASS"
}

stop() {
	for name in backend prosody s3rver dynalite; do
		if running "$name"; then
			kill "$(cat "$STATE/$name.pid")"
			for _ in $(seq 20); do running "$name" || break; sleep 0.25; done
			echo "stopped $name"
		fi
		rm -f "$STATE/$name.pid"
	done
}

case "$1" in
start) start ;;
stop) stop ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
