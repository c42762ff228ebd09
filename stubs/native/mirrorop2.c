/* Stand-in for libmirrorop2, the sender SDK's core library: SenderUtil loads it before libMirrorOp2JNI, which in this stand-in holds the whole protocol, so this library only has to load. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void) vm;
	(void) reserved;
	return JNI_VERSION_1_6;
}
