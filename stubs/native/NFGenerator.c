/*
 * Stand-in for the native NetFlow generator engine (libNFGenerator.so), which can't be had: like
 * the engine, start blocks for the life of the sensor; it captures and writes nothing.
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT void JNICALL Java_com_adventnet_nfg_jni_NetFlowGenJNI_start(JNIEnv *env, jobject obj, jstring path)
{
	for (;;)
		pause();
}
