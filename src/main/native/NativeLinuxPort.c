/*
 * The native side of the Linux port classes in com.elvomex.jpos.JNativePort. One source serves
 * the four libraries: PORT_CLASS names the Java class (JNativeCommonPort4Linux<PORT_CLASS>) and
 * PORT_KIND picks how _openPort opens the port (1 Ethernet, 2 serial, 3 USB, 4 parallel).
 * Times are milliseconds. Each port object has its own descriptor and lock, kept in its
 * nativePort field: the port class loads a fresh copy of its library for each port object, and
 * each native method binds to whichever copy the JVM finds first, so no state may live in a copy.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/socket.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define KIND_ETHERNET 1
#define KIND_SERIAL 2
#define KIND_USB 3
#define KIND_PARALLEL 4

#define JOIN3(a, b, c) a##b##c
#define NAME3(cls, method) JOIN3(Java_com_elvomex_jpos_JNativePort_JNativeCommonPort4Linux, cls, method)
#define FN(method) NAME3(PORT_CLASS, method)

typedef struct Port {
	int fd;
	pthread_mutex_t lock;
} Port;

static void throwPortException(JNIEnv *env, const char *what) {
	char reason[256];
	jclass cls = (*env)->FindClass(env, "com/elvomex/jpos/JNativePort/JNativeSharedPortException");
	snprintf(reason, sizeof reason, "%s: %s", what, errno ? strerror(errno) : "no answer");
	if (cls != NULL) {
		(*env)->ThrowNew(env, cls, reason);
	}
}

static jfieldID handleField(JNIEnv *env, jobject self) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativePort", "J");
}

/* The open port of this object, locked; NULL (with an exception thrown) when it is not open. */
static Port *lockPort(JNIEnv *env, jobject self) {
	Port *p = (Port *) (intptr_t) (*env)->GetLongField(env, self, handleField(env, self));
	if (p == NULL) {
		errno = EBADF;
		throwPortException(env, "Port not open");
		return NULL;
	}
	pthread_mutex_lock(&p->lock);
	return p;
}

static long long nowMillis(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Reads up to len bytes that arrive within timeout; returns the count, 0 on timeout, -1 on error. */
static int readWithin(int fd, unsigned char *buf, int len, long timeout) {
	struct pollfd pfd = { fd, POLLIN, 0 };
	int n = poll(&pfd, 1, (int) timeout);
	if (n <= 0) {
		return n;
	}
	n = (int) read(fd, buf, len);
	return (n < 0 && errno == EAGAIN) ? 0 : n;
}

static int writeAll(int fd, const unsigned char *buf, int len, long timeout) {
	int sent = 0;
	long long end = nowMillis() + (timeout > 0 ? timeout : 0);
	while (sent < len) {
		ssize_t n = write(fd, buf + sent, len - sent);
		if (n > 0) {
			sent += (int) n;
		} else if (n < 0 && errno != EAGAIN && errno != EINTR) {
			return -1;
		} else {
			/* Busy: wait for room, at least once past the caller's time, then go on. */
			struct pollfd pfd = { fd, POLLOUT, 0 };
			long long left = end - nowMillis();
			poll(&pfd, 1, left > 100 ? (int) left : 100);
		}
	}
	return sent;
}

static void dropInput(int fd) {
	unsigned char junk[256];
	while (readWithin(fd, junk, sizeof junk, 0) > 0) {
	}
}

/* Sends DLE EOT n and returns the one-byte answer, or -1 when none comes within timeout. */
static int realTimeStatus(int fd, int n, long timeout) {
	unsigned char request[3] = { 0x10, 0x04, (unsigned char) n };
	unsigned char answer;
	if (writeAll(fd, request, 3, timeout) != 3) {
		return -1;
	}
	return readWithin(fd, &answer, 1, timeout) == 1 ? answer : -1;
}

/* Writes len bytes under the port's lock; -1, with an exception thrown, when that fails. */
static int lockedWrite(JNIEnv *env, jobject self, const unsigned char *buf, int len, long timeout, const char *what) {
	Port *p = lockPort(env, self);
	int n;
	if (p == NULL) {
		return -1;
	}
	n = writeAll(p->fd, buf, len, timeout);
	pthread_mutex_unlock(&p->lock);
	if (n < 0) {
		throwPortException(env, what);
	}
	return n;
}

/* Drops pending input and asks DLE EOT n under the port's lock: the answer, -1 when none comes,
 * -2 when the port is not open (an exception is then thrown). */
static int lockedStatus(JNIEnv *env, jobject self, int n, long timeout) {
	Port *p = lockPort(env, self);
	int answer;
	if (p == NULL) {
		return -2;
	}
	dropInput(p->fd);
	errno = 0;
	answer = realTimeStatus(p->fd, n, timeout);
	pthread_mutex_unlock(&p->lock);
	return answer;
}

static int openEthernet(const char *name) {
	/* SOCKET:<host>:<port> */
	char host[256];
	const char *colon = strrchr(name, ':');
	const char *start = strchr(name, ':');
	struct addrinfo hints, *res, *ai;
	int fd = -1;
	if (start == NULL || colon == start || (size_t) (colon - start - 1) >= sizeof host) {
		errno = EINVAL;
		return -1;
	}
	memcpy(host, start + 1, colon - start - 1);
	host[colon - start - 1] = '\0';
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, colon + 1, &hints, &res) != 0) {
		errno = EHOSTUNREACH;
		return -1;
	}
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
			break;
		}
		if (fd >= 0) {
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(res);
	return fd;
}

static speed_t baudOf(int baud) {
	switch (baud) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	default: return B9600;
	}
}

/* <baud>,<parity N|E|O>,<data bits>,<stop bits>; empty means 9600,N,8,1. */
static int openSerial(const char *name, const char *settings) {
	int baud = 9600, data = 8, stop = 1;
	char parity = 'N';
	struct termios tio;
	int fd = open(name, O_RDWR | O_NOCTTY);
	if (fd < 0) {
		return -1;
	}
	if (settings[0] != '\0') {
		sscanf(settings, "%d,%c,%d,%d", &baud, &parity, &data, &stop);
	}
	if (tcgetattr(fd, &tio) == 0) {
		cfmakeraw(&tio);
		cfsetispeed(&tio, baudOf(baud));
		cfsetospeed(&tio, baudOf(baud));
		tio.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB);
		tio.c_cflag |= CLOCAL | CREAD | (data == 7 ? CS7 : CS8) | (stop == 2 ? CSTOPB : 0);
		if (parity == 'E' || parity == 'e') {
			tio.c_cflag |= PARENB;
		} else if (parity == 'O' || parity == 'o') {
			tio.c_cflag |= PARENB | PARODD;
		}
		tcsetattr(fd, TCSANOW, &tio);
	}
	return fd;
}

JNIEXPORT jboolean JNICALL FN(__1openPort)(JNIEnv *env, jobject self, jstring jname, jstring jsettings) {
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	const char *settings = jsettings != NULL ? (*env)->GetStringUTFChars(env, jsettings, NULL) : "";
	int fd;
	Port *p;
	errno = 0;
	if (PORT_KIND == KIND_ETHERNET) {
		fd = openEthernet(name);
	} else if (PORT_KIND == KIND_SERIAL) {
		fd = openSerial(name, settings);
	} else if (PORT_KIND == KIND_USB) {
		fd = open(settings[0] != '\0' ? settings : "/dev/usb/lp0", O_RDWR | O_NOCTTY);
	} else {
		fd = open(name, O_RDWR | O_NOCTTY);
	}
	if (fd >= 0) {
		fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
	} else {
		throwPortException(env, name);
	}
	(*env)->ReleaseStringUTFChars(env, jname, name);
	if (jsettings != NULL) {
		(*env)->ReleaseStringUTFChars(env, jsettings, settings);
	}
	if (fd < 0) {
		return JNI_FALSE;
	}
	p = calloc(1, sizeof *p);
	p->fd = fd;
	pthread_mutex_init(&p->lock, NULL);
	(*env)->SetLongField(env, self, handleField(env, self), (jlong) (intptr_t) p);
	return JNI_TRUE;
}

JNIEXPORT jlong JNICALL FN(__1claim)(JNIEnv *env, jobject self, jlong timeout, jboolean bDevCls) {
	Port *p = lockPort(env, self);
	long long end = nowMillis() + timeout;
	jlong result = 0; /* JPOS_SUCCESS */
	if (p == NULL) {
		return 0;
	}
	/* A socket is already exclusive; a device node is locked. */
	if (PORT_KIND != KIND_ETHERNET) {
		while (flock(p->fd, LOCK_EX | LOCK_NB) != 0) {
			if (nowMillis() >= end) {
				result = 102; /* JPOS_E_CLAIMED */
				break;
			}
			usleep(20000);
		}
	}
	pthread_mutex_unlock(&p->lock);
	return result;
}

JNIEXPORT void JNICALL FN(__1release)(JNIEnv *env, jobject self) {
	Port *p = lockPort(env, self);
	if (p == NULL) {
		return;
	}
	if (PORT_KIND != KIND_ETHERNET) {
		flock(p->fd, LOCK_UN);
	}
	pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL FN(__1closePort)(JNIEnv *env, jobject self) {
	Port *p = lockPort(env, self);
	if (p == NULL) {
		return;
	}
	(*env)->SetLongField(env, self, handleField(env, self), 0);
	close(p->fd);
	pthread_mutex_unlock(&p->lock);
	pthread_mutex_destroy(&p->lock);
	free(p);
}

JNIEXPORT jint JNICALL FN(__1readData)(JNIEnv *env, jobject self, jbyteArray buffer, jint length, jlong timeout) {
	Port *p = lockPort(env, self);
	unsigned char *buf;
	int n;
	if (p == NULL) {
		return 0;
	}
	buf = malloc(length > 0 ? length : 1);
	n = readWithin(p->fd, buf, length, timeout);
	pthread_mutex_unlock(&p->lock);
	if (n < 0) {
		throwPortException(env, "Read failed");
		n = 0;
	} else {
		(*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *) buf);
	}
	free(buf);
	return n;
}

JNIEXPORT jint JNICALL FN(__1writeData)(JNIEnv *env, jobject self, jbyteArray buffer, jint length, jlong timeout) {
	jbyte *buf = (*env)->GetByteArrayElements(env, buffer, NULL);
	int n = lockedWrite(env, self, (unsigned char *) buf, length, timeout, "Write failed");
	(*env)->ReleaseByteArrayElements(env, buffer, buf, JNI_ABORT);
	return n < 0 ? 0 : n;
}

/* 8 power off (no answer), 1 cover open, 2 paper end, 4 offline, 16 paper near end, 0 ready. */
JNIEXPORT jint JNICALL FN(__1getPrinterStatus)(JNIEnv *env, jobject self, jlong timeout) {
	Port *p = lockPort(env, self);
	int printer, cover = -1, paper = -1, result;
	if (p == NULL) {
		return 8;
	}
	dropInput(p->fd);
	printer = realTimeStatus(p->fd, 1, timeout);
	if (printer >= 0) {
		cover = realTimeStatus(p->fd, 2, timeout);
	}
	if (cover >= 0) {
		paper = realTimeStatus(p->fd, 4, timeout);
	}
	pthread_mutex_unlock(&p->lock);
	if (paper < 0) {
		result = 8;
	} else if (cover & 0x04) {
		result = 1;
	} else if (paper & 0x60) {
		result = 2;
	} else if (printer & 0x08) {
		result = 4;
	} else if (paper & 0x0c) {
		result = 16;
	} else {
		result = 0;
	}
	return result;
}

/* 1 open, 0 closed. */
JNIEXPORT jint JNICALL FN(__1getCashDrawerStatus)(JNIEnv *env, jobject self, jlong timeout) {
	int printer = lockedStatus(env, self, 1, timeout);
	if (printer == -1) {
		throwPortException(env, "Drawer status");
	}
	return (printer >= 0 && (printer & 0x04)) ? 1 : 0;
}

/* ESC p m t1 t2: m '0' for pin 2, '1' for pin 5, t1 = onMs / 2, t2 = offMs / 2. */
JNIEXPORT jint JNICALL FN(__1OpenDrawer)(JNIEnv *env, jobject self, jlong pin, jlong onMs, jlong offMs) {
	unsigned char pulse[5] = { 0x1b, 0x70, pin == 5 ? '1' : '0', (unsigned char) (onMs / 2), (unsigned char) (offMs / 2) };
	int n = lockedWrite(env, self, pulse, 5, 1000, "Drawer pulse");
	return n < 0 ? 0 : n;
}

JNIEXPORT jint JNICALL FN(__1WaitForUntilDrawerClose)(JNIEnv *env, jobject self, jboolean wait) {
	while (FN(__1getCashDrawerStatus)(env, self, 1000) == 1 && !(*env)->ExceptionCheck(env)) {
		usleep(100000);
	}
	return 0;
}

JNIEXPORT jboolean JNICALL FN(__1WaitForCompletePrinting)(JNIEnv *env, jobject self, jlong timeout) {
	return lockedStatus(env, self, 1, timeout) >= 0 ? JNI_TRUE : JNI_FALSE;
}
