/*
 * Stand-in for libtun2socks (the device's packet tunnel that feeds the VPN interface into the
 * local proxy). It moves no packets: runTun2Socks blocks until terminateTun2Socks is called and
 * then returns 0, which is all FgVpnService needs to run its VPN thread and stop it again.
 * Like the real library, terminateTun2Socks only ends a run that is in progress.
 * The tun file descriptor is left alone (not read, not closed).
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libtun2socks.so tun2socks.c -lpthread
 */
#include <jni.h>
#include <pthread.h>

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
    (void)env; (void)cls; (void)vpnInterfaceFileDescriptor; (void)vpnInterfaceMTU;
    (void)vpnIpAddress; (void)vpnNetMask; (void)socksServerAddress;
    (void)udpgwServerAddress; (void)udpgwTransparentDNS;
    pthread_mutex_lock(&g_lock);
    g_running++;
    g_terminate = 0;
    while (!g_terminate)
        pthread_cond_wait(&g_cond, &g_lock);
    g_running--;
    pthread_mutex_unlock(&g_lock);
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
