/*
 * Stand-in for libtun2socks (the device's packet tunnel that feeds the VPN interface into the
 * local proxy). It moves no packets: runTun2Socks blocks until terminateTun2Socks is called and
 * then returns 0, which is all FgVpnService needs to run its VPN thread and stop it again.
 * Like the real library, terminateTun2Socks only ends a run that is in progress. The service
 * stops its VPN thread by terminating and then interrupting it before joining it, so a run also
 * ends once its Java thread is interrupted: a stop that comes before the thread reached
 * runTun2Socks would otherwise leave the join waiting for ever.
 * The tun file descriptor is left alone (not read, not closed). While a run is in progress its
 * arguments are kept in the system property "tun2socks.run" (removed when it returns).
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libtun2socks.so tun2socks.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <time.h>

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;
static int g_running = 0;
static int g_terminate = 0;
static int g_udpgw_keepalive = 1;

JNIEXPORT jint JNICALL Java_com_zalvitia_fgv_service_Tun2Socks_runTun2Socks(
        JNIEnv *env, jclass cls, jint vpnInterfaceFileDescriptor, jint vpnInterfaceMTU,
        jstring vpnIpAddress, jstring vpnNetMask, jstring socksServerAddress,
        jstring udpgwServerAddress, jint udpgwTransparentDNS)
{
    jclass thread = (*env)->FindClass(env, "java/lang/Thread");
    jobject self = (*env)->CallStaticObjectMethod(env, thread,
            (*env)->GetStaticMethodID(env, thread, "currentThread", "()Ljava/lang/Thread;"));
    jmethodID isInterrupted = (*env)->GetMethodID(env, thread, "isInterrupted", "()Z");
    jclass system = (*env)->FindClass(env, "java/lang/System");
    const char *ip = (*env)->GetStringUTFChars(env, vpnIpAddress, NULL);
    const char *mask = (*env)->GetStringUTFChars(env, vpnNetMask, NULL);
    const char *socks = (*env)->GetStringUTFChars(env, socksServerAddress, NULL);
    const char *udpgw = (*env)->GetStringUTFChars(env, udpgwServerAddress, NULL);
    char args[512];
    snprintf(args, sizeof args, "fd=%d mtu=%d ip=%s mask=%s socks=%s udpgw=%s dns=%d",
             (int)vpnInterfaceFileDescriptor, (int)vpnInterfaceMTU, ip, mask, socks, udpgw,
             (int)udpgwTransparentDNS);
    (*env)->ReleaseStringUTFChars(env, vpnIpAddress, ip);
    (*env)->ReleaseStringUTFChars(env, vpnNetMask, mask);
    (*env)->ReleaseStringUTFChars(env, socksServerAddress, socks);
    (*env)->ReleaseStringUTFChars(env, udpgwServerAddress, udpgw);
    jstring key = (*env)->NewStringUTF(env, "tun2socks.run");
    (*env)->CallStaticObjectMethod(env, system, (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"), key, (*env)->NewStringUTF(env, args));

    pthread_mutex_lock(&g_lock);
    g_running++;
    g_terminate = 0;
    while (!g_terminate && !(*env)->CallBooleanMethod(env, self, isInterrupted)) {
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += 50 * 1000000L;
        if (until.tv_nsec >= 1000000000L) { until.tv_sec++; until.tv_nsec -= 1000000000L; }
        pthread_cond_timedwait(&g_cond, &g_lock, &until);
    }
    g_running--;
    pthread_mutex_unlock(&g_lock);

    (*env)->CallStaticObjectMethod(env, system, (*env)->GetStaticMethodID(env, system, "clearProperty",
            "(Ljava/lang/String;)Ljava/lang/String;"), key);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalvitia_fgv_service_Tun2Socks_terminateTun2Socks(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    if (g_running > 0) {
        g_terminate = 1;
        pthread_cond_broadcast(&g_cond);
    }
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalvitia_fgv_service_Tun2Socks_disableUdpGwKeepAlive(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    g_udpgw_keepalive = 0;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalvitia_fgv_service_Tun2Socks_enableUdpGwKeepAlive(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    g_udpgw_keepalive = 1;
    pthread_mutex_unlock(&g_lock);
    return 0;
}
