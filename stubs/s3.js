// Stand-in for Amazon S3: s3rver on 127.0.0.1:4568 with the bucket wave-media, accepting the app's
// placeholder credentials with any signature. Run by stubs/start.sh as: node stubs/s3.js DATA_DIR
const S3rver = require('s3rver');
require('s3rver/lib/models/account').DUMMY_ACCOUNT.createKeyPair('ACCESS_KEY_PLACEHOLDER', 'SECRET_KEY_PLACEHOLDER');
new S3rver({
  address: '127.0.0.1',
  port: 4568,
  directory: process.argv[2],
  silent: true,
  allowMismatchedSignatures: true,
  configureBuckets: [{ name: 'wave-media', configs: [] }],
}).run().then(() => console.log('s3rver listening on 127.0.0.1:4568'));
