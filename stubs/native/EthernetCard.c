/*
 * Stand-in for the native card lister (libEthernetCard.so): writes this machine's IPv4 network
 * cards into <home>/conf/EthernetAvailable.txt, a line a card: name,address.
 */
#include <jni.h>
#include <ifaddrs.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>

JNIEXPORT void JNICALL Java_com_adventnet_nfg_jni_GetEthernetCardJNI_getNIC(JNIEnv *env, jobject obj, jstring jpath)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	char file[4096];
	size_t len = strlen(path);
	/* the sensor passes the home with a trailing backslash */
	if (len > 0 && path[len - 1] == '\\')
		len--;
	snprintf(file, sizeof(file), "%.*s/conf/EthernetAvailable.txt", (int) len, path);
	(*env)->ReleaseStringUTFChars(env, jpath, path);

	FILE *out = fopen(file, "w");
	struct ifaddrs *addrs, *ifa;
	if (out == NULL)
		return;
	if (getifaddrs(&addrs) == 0) {
		for (ifa = addrs; ifa != NULL; ifa = ifa->ifa_next) {
			char ip[INET_ADDRSTRLEN];
			if (ifa->ifa_addr == NULL || ifa->ifa_addr->sa_family != AF_INET)
				continue;
			inet_ntop(AF_INET, &((struct sockaddr_in *) ifa->ifa_addr)->sin_addr, ip, sizeof(ip));
			fprintf(out, "%s,%s\n", ifa->ifa_name, ip);
		}
		freeifaddrs(addrs);
	}
	fclose(out);
}
