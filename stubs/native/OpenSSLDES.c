/* Stand-in for the native OpenSSLDES library that com.telverel.util.OpenSSLDESJni loads: DES through OpenSSL's libcrypto. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/des.h>

/*
 * DES in ECB mode without padding, so the output is exactly as long as the input: BLECentral2
 * hands in 6 + name bytes and reads the ip, the login code and the name at the same offsets of
 * the result. A trailing part shorter than one 8-byte block is copied unchanged. Only the first
 * 8 key bytes are used. Returns the number of bytes written to out, or -1 when an array is
 * missing or too short, or the key has fewer than 8 bytes.
 */
static jint des_ecb(JNIEnv *env, jbyteArray in, jint inLen, jbyteArray out, jint outLen,
		jbyteArray key, jint keyLen, int enc)
{
	DES_cblock k, block;
	DES_key_schedule ks;
	unsigned char *buf;
	jint i;

	if (in == NULL || out == NULL || key == NULL || inLen < 0 || keyLen < 8 || outLen < inLen
			|| (*env)->GetArrayLength(env, in) < inLen || (*env)->GetArrayLength(env, out) < inLen
			|| (*env)->GetArrayLength(env, key) < 8)
		return -1;
	buf = malloc(inLen > 0 ? inLen : 1);
	if (buf == NULL)
		return -1;
	(*env)->GetByteArrayRegion(env, key, 0, 8, (jbyte *)k);
	DES_set_key_unchecked(&k, &ks);
	(*env)->GetByteArrayRegion(env, in, 0, inLen, (jbyte *)buf);
	for (i = 0; i + 8 <= inLen; i += 8) {
		memcpy(block, buf + i, 8);
		DES_ecb_encrypt(&block, (DES_cblock *)(buf + i), &ks, enc);
	}
	(*env)->SetByteArrayRegion(env, out, 0, inLen, (jbyte *)buf);
	free(buf);
	return inLen;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_OpenSSLDESJni_DESEncrypt(JNIEnv *env, jclass cls,
		jbyteArray in, jint inLen, jbyteArray out, jint outLen, jbyteArray key, jint keyLen)
{
	return des_ecb(env, in, inLen, out, outLen, key, keyLen, DES_ENCRYPT);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_OpenSSLDESJni_DESDecrypt(JNIEnv *env, jclass cls,
		jbyteArray in, jint inLen, jbyteArray out, jint outLen, jbyteArray key, jint keyLen)
{
	return des_ecb(env, in, inLen, out, outLen, key, keyLen, DES_DECRYPT);
}
