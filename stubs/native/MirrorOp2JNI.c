/* Stand-in for libMirrorOp2JNI, the sender SDK behind com.telverel.mirrorop2sdk.util.SenderUtil: it talks to the receiver stand-in (stubs/receiver) over TCP and finds it over UDP. */
/*
 * Wire protocol, shared with standin.receiver.Receiver: every message is a frame
 *   [u32 text length][text, UTF-8][u32 payload length][payload]   (lengths big-endian).
 * The text is a command line followed by "key=value" lines. Each request is answered by one frame
 * whose first line is the result code (0 or more is success) and whose other lines are values. A
 * frame whose text starts with "EVENT " is pushed by the receiver (START <split>, STOP, FULLFRAME,
 * RESOLUTION <w> <h>) and goes to the status listener on a thread of its own; the connection
 * closed by the receiver goes there as onConnectClose. Discovery: a UDP datagram "DISCOVER" to the
 * same port on 127.0.0.1, answered with the receiver's property lines.
 * Port 0 from the app means the system property standin.receiver.port, else the environment
 * variable STANDIN_RECEIVER_PORT, else 1047.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_telverel_mirrorop2sdk_util_SenderUtil_##name
#define DEFAULT_PORT 1047
#define REPLY_TIMEOUT_SEC 10
#define MAX_TEXT 65536
#define ERR_DISCONNECTED -6528306

struct event {
	char text[96];
	struct event *next;
};

struct text {
	char buf[2048];
	size_t len;
};

static JavaVM *g_vm;
static jclass g_propClass;
static jmethodID g_propInit;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;
static pthread_mutex_t g_requestLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t g_writeLock = PTHREAD_MUTEX_INITIALIZER;
static int g_fd = -1;
static int g_readerRunning;
static int g_localClose;
static char *g_reply;
static int g_osId;
static int g_thumbWidth, g_thumbHeight, g_thumbInterval, g_thumbOn;

static jobject g_listener;
static jmethodID g_onStart, g_onStop, g_onClose, g_onFullFrame, g_onResolution;
static struct event *g_eventHead, *g_eventTail;
static int g_eventThreadRunning;

static pthread_t g_discoveryThread;
static int g_discoveryStarted;
static volatile int g_discoveryRun;
static jobject g_discoveryListener;
static jmethodID g_onSearch;
static int g_discoveryPort;

static int write_all(int fd, const void *data, size_t len)
{
	const char *p = data;
	while (len > 0) {
		ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		p += n;
		len -= n;
	}
	return 0;
}

static int read_all(int fd, void *data, size_t len)
{
	char *p = data;
	while (len > 0) {
		ssize_t n = recv(fd, p, len, 0);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		p += n;
		len -= n;
	}
	return 0;
}

static int send_frame(int fd, const char *text, const void *payload, int payloadLen)
{
	uint32_t textLen = htonl((uint32_t) strlen(text)), dataLen = htonl((uint32_t) payloadLen);
	int ret;
	pthread_mutex_lock(&g_writeLock);
	ret = (write_all(fd, &textLen, 4) || write_all(fd, text, strlen(text)) || write_all(fd, &dataLen, 4)
		|| (payloadLen > 0 && write_all(fd, payload, payloadLen))) ? -1 : 0;
	pthread_mutex_unlock(&g_writeLock);
	return ret;
}

/* One frame from the receiver: its text, NUL-terminated (a payload, unused from this side, is skipped). */
static char *read_frame(int fd)
{
	uint32_t len;
	char *text, skip[4096];
	if (read_all(fd, &len, 4) < 0 || (len = ntohl(len)) > MAX_TEXT || !(text = malloc(len + 1)))
		return NULL;
	if (read_all(fd, text, len) < 0) {
		free(text);
		return NULL;
	}
	text[len] = 0;
	if (read_all(fd, &len, 4) < 0) {
		free(text);
		return NULL;
	}
	for (len = ntohl(len); len > 0; len -= len < sizeof skip ? len : sizeof skip) {
		if (read_all(fd, skip, len < sizeof skip ? len : sizeof skip) < 0) {
			free(text);
			return NULL;
		}
	}
	return text;
}

static void text_start(struct text *t, const char *command)
{
	t->len = (size_t) snprintf(t->buf, sizeof t->buf, "%s", command);
}

/* Appends "\nkey=value"; a line break inside the value becomes a space, so it stays one line. */
static void put(struct text *t, const char *key, const char *value)
{
	size_t start = t->len;
	int n = snprintf(t->buf + t->len, sizeof t->buf - t->len, "\n%s=%s", key, value ? value : "");
	t->len = n < 0 ? t->len : (t->len + n >= sizeof t->buf ? sizeof t->buf - 1 : t->len + n);
	for (start += 1; start < t->len; start++) {
		if (t->buf[start] == '\n' || t->buf[start] == '\r')
			t->buf[start] = ' ';
	}
}

static void put_int(struct text *t, const char *key, int value)
{
	char number[16];
	snprintf(number, sizeof number, "%d", value);
	put(t, key, number);
}

/* The value of "key=" among the lines after the first, copied into out; NULL when absent. */
static const char *value_of(const char *text, const char *key, char *out, size_t outLen)
{
	size_t keyLen = strlen(key), n;
	const char *line = strchr(text, '\n');
	for (; line; line = strchr(line, '\n')) {
		line++;
		if (!strncmp(line, key, keyLen) && line[keyLen] == '=') {
			n = strcspn(line + keyLen + 1, "\n");
			n = n < outLen ? n : outLen - 1;
			memcpy(out, line + keyLen + 1, n);
			out[n] = 0;
			return out;
		}
	}
	return NULL;
}

static int int_of(const char *text, const char *key)
{
	char value[32];
	if (!value_of(text, key, value, sizeof value))
		return 0;
	return !strcmp(value, "true") ? 1 : atoi(value);
}

/* Puts each "key=value" line after the first into the field of that name: String, int or boolean. */
static void fill_fields(JNIEnv *env, jobject obj, const char *text)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	const char *line = strchr(text, '\n');
	while (line) {
		char key[64], value[1024];
		const char *eq, *end;
		jfieldID fid;
		line++;
		end = line + strcspn(line, "\n");
		eq = memchr(line, '=', end - line);
		if (eq && eq - line < (long) sizeof key) {
			size_t valueLen = (size_t) (end - eq - 1) < sizeof value ? (size_t) (end - eq - 1) : sizeof value - 1;
			memcpy(key, line, eq - line);
			key[eq - line] = 0;
			memcpy(value, eq + 1, valueLen);
			value[valueLen] = 0;
			if ((fid = (*env)->GetFieldID(env, cls, key, "Ljava/lang/String;"))) {
				jstring s = (*env)->NewStringUTF(env, value);
				(*env)->SetObjectField(env, obj, fid, s);
				(*env)->DeleteLocalRef(env, s);
			} else {
				(*env)->ExceptionClear(env);
				if ((fid = (*env)->GetFieldID(env, cls, key, "I"))) {
					(*env)->SetIntField(env, obj, fid, atoi(value));
				} else {
					(*env)->ExceptionClear(env);
					if ((fid = (*env)->GetFieldID(env, cls, key, "Z")))
						(*env)->SetBooleanField(env, obj, fid, !strcmp(value, "true") || !strcmp(value, "1"));
					else
						(*env)->ExceptionClear(env);
				}
			}
		}
		line = *end ? end : NULL;
	}
	(*env)->DeleteLocalRef(env, cls);
}

static void check_exception(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* Delivers the pushed events, in order, to the status listener; it ends after 5 s without one. */
static void *event_main(void *arg)
{
	JNIEnv *env;
	struct timespec ts;
	(void) arg;
	if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) {
		pthread_mutex_lock(&g_lock);
		g_eventThreadRunning = 0;
		pthread_mutex_unlock(&g_lock);
		return NULL;
	}
	pthread_mutex_lock(&g_lock);
	for (;;) {
		struct event *e = g_eventHead;
		jobject listener;
		jmethodID onStart = g_onStart, onStop = g_onStop, onClose = g_onClose;
		jmethodID onFullFrame = g_onFullFrame, onResolution = g_onResolution;
		int a = 0, b = 0;
		if (!e) {
			clock_gettime(CLOCK_REALTIME, &ts);
			ts.tv_sec += 5;
			if (pthread_cond_timedwait(&g_cond, &g_lock, &ts) == ETIMEDOUT && !g_eventHead)
				break;
			continue;
		}
		g_eventHead = e->next;
		if (!g_eventHead)
			g_eventTail = NULL;
		listener = g_listener ? (*env)->NewLocalRef(env, g_listener) : NULL;
		pthread_mutex_unlock(&g_lock);
		if (listener) {
			if (sscanf(e->text, "START %d", &a) == 1 && onStart)
				(*env)->CallVoidMethod(env, listener, onStart, (jbyte) a);
			else if (!strcmp(e->text, "STOP") && onStop)
				(*env)->CallVoidMethod(env, listener, onStop);
			else if (!strcmp(e->text, "CLOSE") && onClose)
				(*env)->CallVoidMethod(env, listener, onClose);
			else if (!strcmp(e->text, "FULLFRAME") && onFullFrame)
				(*env)->CallVoidMethod(env, listener, onFullFrame);
			else if (sscanf(e->text, "RESOLUTION %d %d", &a, &b) == 2 && onResolution)
				(*env)->CallVoidMethod(env, listener, onResolution, a, b);
			check_exception(env);
			(*env)->DeleteLocalRef(env, listener);
		}
		free(e);
		pthread_mutex_lock(&g_lock);
	}
	g_eventThreadRunning = 0;
	pthread_mutex_unlock(&g_lock);
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

static void post_event(const char *text)
{
	struct event *e = calloc(1, sizeof *e);
	pthread_t thread;
	if (!e)
		return;
	snprintf(e->text, sizeof e->text, "%s", text);
	pthread_mutex_lock(&g_lock);
	if (g_eventTail)
		g_eventTail->next = e;
	else
		g_eventHead = e;
	g_eventTail = e;
	if (!g_eventThreadRunning && pthread_create(&thread, NULL, event_main, NULL) == 0) {
		g_eventThreadRunning = 1;
		pthread_detach(thread);
	}
	pthread_cond_broadcast(&g_cond);
	pthread_mutex_unlock(&g_lock);
}

/* Reads the receiver's frames: answers go to the waiting request, events to the event thread. */
static void *reader_main(void *arg)
{
	int fd = (int) (intptr_t) arg, local;
	char *text;
	while ((text = read_frame(fd)) != NULL) {
		if (!strncmp(text, "EVENT ", 6)) {
			post_event(text + 6);
			free(text);
			continue;
		}
		pthread_mutex_lock(&g_lock);
		free(g_reply);
		g_reply = text;
		pthread_cond_broadcast(&g_cond);
		pthread_mutex_unlock(&g_lock);
	}
	pthread_mutex_lock(&g_lock);
	close(fd);
	g_fd = -1;
	g_thumbOn = 0;
	local = g_localClose;
	g_readerRunning = 0;
	pthread_cond_broadcast(&g_cond);
	pthread_mutex_unlock(&g_lock);
	if (!local)
		post_event("CLOSE");
	return NULL;
}

/*
 * Sends one request and waits for its answer. Returns the receiver's result code, with the answer's
 * text in *reply when asked for (the caller frees it), or ERR_DISCONNECTED without a connection.
 */
static int request(const char *text, const void *payload, int payloadLen, char **reply)
{
	int fd, code = ERR_DISCONNECTED;
	char *answer = NULL;
	struct timespec ts;
	pthread_mutex_lock(&g_requestLock);
	pthread_mutex_lock(&g_lock);
	fd = g_localClose ? -1 : g_fd;
	free(g_reply);
	g_reply = NULL;
	pthread_mutex_unlock(&g_lock);
	if (fd >= 0 && send_frame(fd, text, payload, payloadLen) == 0) {
		clock_gettime(CLOCK_REALTIME, &ts);
		ts.tv_sec += REPLY_TIMEOUT_SEC;
		pthread_mutex_lock(&g_lock);
		while (!g_reply && g_fd == fd && pthread_cond_timedwait(&g_cond, &g_lock, &ts) != ETIMEDOUT)
			;
		answer = g_reply;
		g_reply = NULL;
		pthread_mutex_unlock(&g_lock);
	}
	pthread_mutex_unlock(&g_requestLock);
	if (answer)
		code = atoi(answer);
	if (reply)
		*reply = answer;
	else
		free(answer);
	return code;
}

static int query_fields(JNIEnv *env, const char *command, jobject obj)
{
	char *reply = NULL;
	int ret = request(command, NULL, 0, &reply);
	if (ret >= 0 && reply && obj)
		fill_fields(env, obj, reply);
	free(reply);
	return ret;
}

static void disconnect_session(void)
{
	struct timespec ts;
	pthread_mutex_lock(&g_lock);
	if (g_fd >= 0) {
		g_localClose = 1;
		shutdown(g_fd, SHUT_RDWR);
	}
	clock_gettime(CLOCK_REALTIME, &ts);
	ts.tv_sec += 3;
	while (g_readerRunning && pthread_cond_timedwait(&g_cond, &g_lock, &ts) != ETIMEDOUT)
		;
	pthread_mutex_unlock(&g_lock);
}

static int configured_port(JNIEnv *env)
{
	const char *fromEnv = getenv("STANDIN_RECEIVER_PORT");
	int port = fromEnv ? atoi(fromEnv) : 0;
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = system ? (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;") : NULL;
	if (getProperty) {
		jstring key = (*env)->NewStringUTF(env, "standin.receiver.port");
		jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty, key);
		const char *s = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
		if (s) {
			port = atoi(s);
			(*env)->ReleaseStringUTFChars(env, value, s);
		}
		(*env)->DeleteLocalRef(env, value);
		(*env)->DeleteLocalRef(env, key);
	}
	(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, system);
	return port > 0 ? port : DEFAULT_PORT;
}

static void report_receiver(JNIEnv *env, const char *text, const char *address)
{
	struct text ip;
	jobject prop = (*env)->NewObject(env, g_propClass, g_propInit);
	if (!prop) {
		(*env)->ExceptionClear(env);
		return;
	}
	fill_fields(env, prop, text);
	text_start(&ip, "0");
	put(&ip, "IpAddress", address);
	fill_fields(env, prop, ip.buf);
	(*env)->CallVoidMethod(env, g_discoveryListener, g_onSearch, prop);
	check_exception(env);
	(*env)->DeleteLocalRef(env, prop);
}

/* Asks 127.0.0.1 once a second until StopDiscovery and reports each receiver that answers once. */
static void *discovery_main(void *arg)
{
	JNIEnv *env;
	struct sockaddr_in to, from;
	struct { uint32_t addr; uint16_t port; } seen[32];
	int fd, seenCount = 0, i;
	time_t lastAsk = 0;
	char buf[4096];
	(void) arg;
	if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	fd = socket(AF_INET, SOCK_DGRAM, 0);
	memset(&to, 0, sizeof to);
	to.sin_family = AF_INET;
	to.sin_port = htons((uint16_t) g_discoveryPort);
	to.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	while (g_discoveryRun && fd >= 0) {
		struct pollfd p = { fd, POLLIN, 0 };
		socklen_t fromLen = sizeof from;
		ssize_t n;
		if (time(NULL) != lastAsk) {
			lastAsk = time(NULL);
			sendto(fd, "DISCOVER", 8, 0, (struct sockaddr *) &to, sizeof to);
		}
		if (poll(&p, 1, 200) <= 0)
			continue;
		n = recvfrom(fd, buf, sizeof buf - 1, 0, (struct sockaddr *) &from, &fromLen);
		if (n <= 0)
			continue;
		buf[n] = 0;
		for (i = 0; i < seenCount && (seen[i].addr != from.sin_addr.s_addr || seen[i].port != from.sin_port); i++)
			;
		if (i < seenCount)
			continue;
		if (seenCount < 32) {
			seen[seenCount].addr = from.sin_addr.s_addr;
			seen[seenCount++].port = from.sin_port;
		}
		report_receiver(env, buf, inet_ntoa(from.sin_addr));
	}
	if (fd >= 0)
		close(fd);
	(*env)->DeleteGlobalRef(env, g_discoveryListener);
	g_discoveryListener = NULL;
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

static void stop_discovery(void)
{
	if (!g_discoveryStarted)
		return;
	g_discoveryRun = 0;
	if (pthread_equal(pthread_self(), g_discoveryThread))
		pthread_detach(g_discoveryThread);
	else
		pthread_join(g_discoveryThread, NULL);
	g_discoveryStarted = 0;
}

static jmethodID method_or_null(JNIEnv *env, jclass cls, const char *name, const char *signature)
{
	jmethodID id = (*env)->GetMethodID(env, cls, name, signature);
	if (!id)
		(*env)->ExceptionClear(env);
	return id;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass cls;
	(void) reserved;
	g_vm = vm;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	/* Found here, with the loader of SenderUtil: a native thread's FindClass would use another. */
	cls = (*env)->FindClass(env, "com/telverel/mirrorop2sdk/util/BaseStationProperty");
	if (cls) {
		g_propClass = (*env)->NewGlobalRef(env, cls);
		g_propInit = (*env)->GetMethodID(env, cls, "<init>", "()V");
		(*env)->DeleteLocalRef(env, cls);
	}
	(*env)->ExceptionClear(env);
	return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	pthread_mutex_lock(&g_lock);
	g_thumbWidth = g_thumbHeight = g_thumbInterval = g_thumbOn = 0;
	pthread_mutex_unlock(&g_lock);
	return 0;
}

JNIEXPORT jint JNICALL FN(release)(JNIEnv *env, jobject thiz)
{
	jobject old;
	(void) thiz;
	stop_discovery();
	disconnect_session();
	pthread_mutex_lock(&g_lock);
	old = g_listener;
	g_listener = NULL;
	pthread_mutex_unlock(&g_lock);
	if (old)
		(*env)->DeleteGlobalRef(env, old);
	return 0;
}

JNIEXPORT jint JNICALL FN(getThumbnailWidth)(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	return g_thumbWidth;
}

JNIEXPORT jint JNICALL FN(getThumbnailHeight)(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	return g_thumbHeight;
}

JNIEXPORT jint JNICALL FN(getThumbnailInterval)(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	return g_thumbInterval;
}

JNIEXPORT jboolean JNICALL FN(isThumbnailOn)(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	return g_thumbOn ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(setStatusListener)(JNIEnv *env, jobject thiz, jobject listener)
{
	jobject ref = listener ? (*env)->NewGlobalRef(env, listener) : NULL, old;
	jmethodID onStart = NULL, onStop = NULL, onClose = NULL, onFullFrame = NULL, onResolution = NULL;
	(void) thiz;
	if (listener) {
		jclass cls = (*env)->GetObjectClass(env, listener);
		onStart = method_or_null(env, cls, "onStartPlayImage", "(B)V");
		onStop = method_or_null(env, cls, "onStopPlayImage", "()V");
		onClose = method_or_null(env, cls, "onConnectClose", "()V");
		onFullFrame = method_or_null(env, cls, "onRequestFullFrame", "()V");
		onResolution = method_or_null(env, cls, "onResolutionChanged", "(II)V");
		(*env)->DeleteLocalRef(env, cls);
	}
	pthread_mutex_lock(&g_lock);
	old = g_listener;
	g_listener = ref;
	g_onStart = onStart;
	g_onStop = onStop;
	g_onClose = onClose;
	g_onFullFrame = onFullFrame;
	g_onResolution = onResolution;
	pthread_mutex_unlock(&g_lock);
	if (old)
		(*env)->DeleteGlobalRef(env, old);
	return 0;
}

/* Called with (ip, port, session id, reserved) by SenderAdapter's ConnectionTask. */
JNIEXPORT jint JNICALL FN(connect)(JNIEnv *env, jobject thiz, jstring ip, jint port, jint session, jint reserved)
{
	struct addrinfo hints, *res = NULL;
	struct timeval timeout = { 5, 0 };
	struct text t;
	char service[16];
	const char *host;
	pthread_t reader;
	int fd, ret;
	(void) thiz;
	(void) reserved;
	disconnect_session();
	if (!ip)
		return -1;
	snprintf(service, sizeof service, "%d", port > 0 ? port : configured_port(env));
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	host = (*env)->GetStringUTFChars(env, ip, NULL);
	ret = host ? getaddrinfo(host, service, &hints, &res) : -1;
	if (host)
		(*env)->ReleaseStringUTFChars(env, ip, host);
	if (ret != 0)
		return -1;
	fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd >= 0) {
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
		if (connect(fd, res->ai_addr, res->ai_addrlen) < 0) {
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(res);
	if (fd < 0)
		return -1;
	timeout.tv_sec = 0;
	setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
	pthread_mutex_lock(&g_lock);
	g_fd = fd;
	g_localClose = 0;
	g_readerRunning = 1;
	if (pthread_create(&reader, NULL, reader_main, (void *) (intptr_t) fd) != 0) {
		g_fd = -1;
		g_readerRunning = 0;
		pthread_mutex_unlock(&g_lock);
		close(fd);
		return -1;
	}
	pthread_detach(reader);
	pthread_mutex_unlock(&g_lock);
	text_start(&t, "HELLO");
	put_int(&t, "os", g_osId);
	put_int(&t, "session", session);
	ret = request(t.buf, NULL, 0, NULL);
	if (ret < 0)
		disconnect_session();
	return ret;
}

JNIEXPORT jint JNICALL FN(Login)(JNIEnv *env, jobject thiz, jstring name, jstring code)
{
	struct text t;
	const char *n = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
	const char *c = code ? (*env)->GetStringUTFChars(env, code, NULL) : NULL;
	(void) thiz;
	text_start(&t, "LOGIN");
	put(&t, "name", n);
	put(&t, "code", c);
	if (n)
		(*env)->ReleaseStringUTFChars(env, name, n);
	if (c)
		(*env)->ReleaseStringUTFChars(env, code, c);
	return request(t.buf, NULL, 0, NULL);
}

JNIEXPORT jint JNICALL FN(Disconnect)(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	disconnect_session();
	return 0;
}

JNIEXPORT jboolean JNICALL FN(IsConnected)(JNIEnv *env, jobject thiz)
{
	int connected;
	(void) env;
	(void) thiz;
	pthread_mutex_lock(&g_lock);
	connected = g_fd >= 0 && !g_localClose;
	pthread_mutex_unlock(&g_lock);
	return connected ? JNI_TRUE : JNI_FALSE;
}

/* The receiver's answer carries the thumbnail settings that the getters report. */
JNIEXPORT jint JNICALL FN(openStream)(JNIEnv *env, jobject thiz)
{
	char *reply = NULL;
	int ret = request("OPEN", NULL, 0, &reply);
	(void) env;
	(void) thiz;
	if (ret >= 0 && reply) {
		pthread_mutex_lock(&g_lock);
		g_thumbWidth = int_of(reply, "thumbWidth");
		g_thumbHeight = int_of(reply, "thumbHeight");
		g_thumbInterval = int_of(reply, "thumbInterval");
		g_thumbOn = int_of(reply, "thumbOn");
		pthread_mutex_unlock(&g_lock);
	}
	free(reply);
	return ret;
}

/* Callers pass (width, height, split, video codec, sample rate, channels, bits per sample, audio codec). */
JNIEXPORT jint JNICALL FN(startSend)(JNIEnv *env, jobject thiz, jint width, jint height, jbyte split, jint codec,
		jint sampleRate, jint channels, jint bitsPerSample, jint audioCodec)
{
	struct text t;
	(void) env;
	(void) thiz;
	text_start(&t, "START");
	put_int(&t, "width", width);
	put_int(&t, "height", height);
	put_int(&t, "split", split);
	put_int(&t, "codec", codec);
	put_int(&t, "rate", sampleRate);
	put_int(&t, "channels", channels);
	put_int(&t, "bits", bitsPerSample);
	put_int(&t, "acodec", audioCodec);
	return request(t.buf, NULL, 0, NULL);
}

JNIEXPORT jint JNICALL FN(stopSend)(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	return request("STOPSEND", NULL, 0, NULL);
}

JNIEXPORT jint JNICALL FN(GetBaseStationProperty)(JNIEnv *env, jobject thiz, jobject property)
{
	(void) thiz;
	return query_fields(env, "PROPS", property);
}

JNIEXPORT jint JNICALL FN(GetBaseStationCapability)(JNIEnv *env, jobject thiz, jobject capability)
{
	(void) thiz;
	return query_fields(env, "CAPS", capability);
}

JNIEXPORT jint JNICALL FN(GetBaseStationStatus)(JNIEnv *env, jobject thiz, jobject status)
{
	(void) thiz;
	return query_fields(env, "STATUS", status);
}

/* Kept for the next connect, which tells the receiver the sender's OS. */
JNIEXPORT jint JNICALL FN(SetSenderProperty)(JNIEnv *env, jobject thiz, jobject property)
{
	jclass cls;
	jfieldID os;
	(void) thiz;
	if (!property)
		return -1;
	cls = (*env)->GetObjectClass(env, property);
	os = (*env)->GetFieldID(env, cls, "OsId", "I");
	(*env)->DeleteLocalRef(env, cls);
	if (!os) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	g_osId = (*env)->GetIntField(env, property, os);
	return 0;
}

static int send_bytes(JNIEnv *env, const char *text, jbyteArray data, jint length)
{
	jbyte *bytes;
	int ret;
	if (!data || length <= 0 || length > (*env)->GetArrayLength(env, data))
		return -1;
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	if (!bytes)
		return -1;
	ret = request(text, bytes, length, NULL);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return ret;
}

/* Callers pass (data, length, width, height, codec, frame type). */
JNIEXPORT jint JNICALL FN(sendVideo)(JNIEnv *env, jobject thiz, jbyteArray data, jint length, jint width, jint height,
		jint codec, jint frameType)
{
	struct text t;
	(void) thiz;
	text_start(&t, "VIDEO");
	put_int(&t, "width", width);
	put_int(&t, "height", height);
	put_int(&t, "codec", codec);
	put_int(&t, "type", frameType);
	return send_bytes(env, t.buf, data, length);
}

JNIEXPORT void JNICALL FN(sendThumbnail)(JNIEnv *env, jobject thiz, jint width, jint height, jint length, jbyteArray data)
{
	struct text t;
	(void) thiz;
	text_start(&t, "THUMB");
	put_int(&t, "width", width);
	put_int(&t, "height", height);
	send_bytes(env, t.buf, data, length);
}

/* Callers pass (data, length, timestamp). */
JNIEXPORT jint JNICALL FN(sendAudio)(JNIEnv *env, jobject thiz, jbyteArray data, jint length, jint timestamp)
{
	struct text t;
	(void) thiz;
	text_start(&t, "AUDIO");
	put_int(&t, "ts", timestamp);
	return send_bytes(env, t.buf, data, length);
}

JNIEXPORT jint JNICALL FN(ForwardMessage)(JNIEnv *env, jobject thiz, jint clientId, jint length, jstring message)
{
	struct text t;
	const char *m = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
	int ret;
	(void) thiz;
	text_start(&t, "FORWARD");
	put_int(&t, "to", clientId);
	put_int(&t, "len", length);
	ret = request(t.buf, m, m ? (int) strlen(m) : 0, NULL);
	if (m)
		(*env)->ReleaseStringUTFChars(env, message, m);
	return ret;
}

JNIEXPORT jint JNICALL FN(enableWebSlide)(JNIEnv *env, jobject thiz, jboolean enable)
{
	struct text t;
	(void) env;
	(void) thiz;
	text_start(&t, "WEBSLIDE");
	put(&t, "on", enable ? "true" : "false");
	return request(t.buf, NULL, 0, NULL);
}

/* 0 full screen, 1 to 4 a quadrant, -128 automatic layout. */
JNIEXPORT jint JNICALL FN(changeLayout)(JNIEnv *env, jobject thiz, jbyte layout)
{
	struct text t;
	(void) env;
	(void) thiz;
	text_start(&t, "LAYOUT");
	put_int(&t, "layout", layout);
	return request(t.buf, NULL, 0, NULL);
}

/* Calls discoveryObj.onSearch(BaseStationProperty) from a thread of its own for each receiver found. */
JNIEXPORT jint JNICALL FN(StartDiscovery)(JNIEnv *env, jobject thiz, jobject discoveryObj)
{
	jclass cls;
	(void) thiz;
	stop_discovery();
	if (!discoveryObj || !g_propClass || !g_propInit)
		return -1;
	cls = (*env)->GetObjectClass(env, discoveryObj);
	g_onSearch = method_or_null(env, cls, "onSearch", "(Lcom/telverel/mirrorop2sdk/util/BaseStationProperty;)V");
	(*env)->DeleteLocalRef(env, cls);
	if (!g_onSearch)
		return -1;
	g_discoveryListener = (*env)->NewGlobalRef(env, discoveryObj);
	g_discoveryPort = configured_port(env);
	g_discoveryRun = 1;
	if (pthread_create(&g_discoveryThread, NULL, discovery_main, NULL) != 0) {
		(*env)->DeleteGlobalRef(env, g_discoveryListener);
		g_discoveryListener = NULL;
		return -1;
	}
	g_discoveryStarted = 1;
	return 0;
}

JNIEXPORT jint JNICALL FN(StopDiscovery)(JNIEnv *env, jobject thiz)
{
	(void) env;
	(void) thiz;
	stop_discovery();
	return 0;
}
