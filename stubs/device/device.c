/*
 * Stand-in for the Siemens phone firmware: the JNI side of every native
 * method of com.siemens.mp. It is loaded as a JVM agent,
 *   -agentpath:libdevice.so=<device folder>
 * and does its work on files of the device folder (see README.md):
 * drive X: is the folder X, calls and messages are written to "calls" and
 * "messages", the phone book is read from "phonebook", the prompts the user
 * refuses from "refused", the backlight is kept in "light".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <fcntl.h>
#include <unistd.h>
#include <dirent.h>
#include <sys/stat.h>
#include <sys/statvfs.h>

#define PATH_SIZE 4200

static char device_dir[4096] = ".";

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    if (options != NULL && *options) {
        snprintf(device_dir, sizeof device_dir, "%s", options);
    }
    mkdir(device_dir, 0755);
    return 0;
}

/* ---- helpers ---- */

static void device_file(char *out, const char *name)
{
    snprintf(out, PATH_SIZE, "%s/%s", device_dir, name);
}

static void throw_io(JNIEnv *env, const char *what)
{
    char msg[PATH_SIZE + 64];
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

/* Creates the folders above a path */
static void make_parents(const char *path)
{
    char tmp[PATH_SIZE];
    char *p;
    snprintf(tmp, sizeof tmp, "%s", path);
    for (p = tmp + strlen(device_dir) + 1; (p = strchr(p, '/')) != NULL; p++) {
        *p = 0;
        mkdir(tmp, 0755);
        *p = '/';
    }
}

/*
 * The device-folder path of a phone path: "X:/a/b" or "X:\a\b" is <device>/X/a/b;
 * a path without a drive is on drive a:.
 */
static int phone_path(JNIEnv *env, jstring jpath, char *out)
{
    const char *s;
    char *p;
    if (jpath == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "path");
        return 0;
    }
    s = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (strlen(s) >= 2 && s[1] == ':') {
        snprintf(out, PATH_SIZE, "%s/%c/%s", device_dir, s[0], s + 2 + (s[2] == '/' || s[2] == '\\'));
    } else {
        snprintf(out, PATH_SIZE, "%s/a/%s", device_dir, s + (s[0] == '/' || s[0] == '\\'));
    }
    (*env)->ReleaseStringUTFChars(env, jpath, s);
    for (p = out; *p; p++) {
        if (*p == '\\') {
            *p = '/';
        }
    }
    return 1;
}

static void append_line(const char *name, const char *text)
{
    char path[PATH_SIZE];
    FILE *f;
    device_file(path, name);
    if ((f = fopen(path, "a")) != NULL) {
        fprintf(f, "%s\n", text);
        fclose(f);
    }
}

static void write_text(const char *name, const char *text)
{
    char path[PATH_SIZE];
    FILE *f;
    device_file(path, name);
    if ((f = fopen(path, "w")) != NULL) {
        fputs(text, f);
        fclose(f);
    }
}

/* Line n (from 0) of a device-folder file, without its newline; 0 when there is none */
static int read_line(const char *name, int n, char *out, size_t size)
{
    char path[PATH_SIZE];
    FILE *f;
    int found = 0;
    device_file(path, name);
    if ((f = fopen(path, "r")) == NULL) {
        return 0;
    }
    while (fgets(out, size, f) != NULL) {
        out[strcspn(out, "\r\n")] = 0;
        if (*out && n-- == 0) {
            found = 1;
            break;
        }
    }
    fclose(f);
    return found;
}

static int count_lines(const char *name)
{
    char line[256];
    int n = 0;
    while (read_line(name, n, line, sizeof line)) {
        n++;
    }
    return n;
}

static int has_line(const char *name, const char *text)
{
    char line[PATH_SIZE];
    int n;
    for (n = 0; read_line(name, n, line, sizeof line); n++) {
        if (strcmp(line, text) == 0) {
            return 1;
        }
    }
    return 0;
}

/* Records "<to> <kind> <content>" in the file of sent messages; binary content as hex */
static void record_message(JNIEnv *env, const char *to, const char *kind, jbyteArray data, jstring text)
{
    char *line;
    size_t len;
    if (text != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, text, NULL);
        len = strlen(to) + strlen(s) + 16;
        line = malloc(len);
        snprintf(line, len, "%s %s %s", to, kind, s);
        (*env)->ReleaseStringUTFChars(env, text, s);
    } else {
        jsize n = (*env)->GetArrayLength(env, data), i;
        jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
        len = strlen(to) + 2 * n + 16;
        line = malloc(len);
        snprintf(line, len, "%s %s ", to, kind);
        for (i = 0; i < n; i++) {
            sprintf(line + strlen(line), "%02x", (unsigned char) b[i]);
        }
        (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    }
    append_line("messages", line);
    free(line);
}

/* ---- com.siemens.mp.game.Light ---- */

JNIEXPORT void JNICALL Java_com_siemens_mp_game_Light_setLightOn(JNIEnv *env, jclass cls)
{
    write_text("light", "on\n");
}

JNIEXPORT void JNICALL Java_com_siemens_mp_game_Light_setLightOff(JNIEnv *env, jclass cls)
{
    write_text("light", "off\n");
}

/* ---- com.siemens.mp.misc.Security: the user refuses the kinds listed in "refused" ---- */

static jboolean confirmed(int kind)
{
    char k[16];
    snprintf(k, sizeof k, "%d", kind);
    return has_line("refused", k) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_siemens_mp_misc_Security_ConfirmationRequest(JNIEnv *env, jclass cls, jstring target, jint kind, jobject mem)
{
    return confirmed(kind);
}

JNIEXPORT jboolean JNICALL Java_com_siemens_mp_misc_Security_SecurityCheck(JNIEnv *env, jclass cls, jint kind, jobject mem)
{
    return confirmed(kind);
}

/* ---- com.siemens.mp.gsm ---- */

JNIEXPORT void JNICALL Java_com_siemens_mp_gsm_Call_initiate(JNIEnv *env, jclass cls, jstring number)
{
    const char *s = (*env)->GetStringUTFChars(env, number, NULL);
    append_line("calls", s);
    (*env)->ReleaseStringUTFChars(env, number, s);
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_gsm_PhoneBook_getMDNSize(JNIEnv *env, jclass cls)
{
    return count_lines("phonebook");
}

JNIEXPORT jstring JNICALL Java_com_siemens_mp_gsm_PhoneBook_getMDN(JNIEnv *env, jclass cls, jint n)
{
    char line[256];
    return read_line("phonebook", n, line, sizeof line) ? (*env)->NewStringUTF(env, line) : NULL;
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_gsm_SMS_sendText(JNIEnv *env, jclass cls, jstring to, jstring msg, jobject mem)
{
    const char *s = (*env)->GetStringUTFChars(env, to, NULL);
    record_message(env, s, "text", NULL, msg);
    (*env)->ReleaseStringUTFChars(env, to, s);
    return (*env)->GetStringLength(env, msg);
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_gsm_SMS_sendBinary(JNIEnv *env, jclass cls, jstring to, jbyteArray msg, jobject mem)
{
    const char *s = (*env)->GetStringUTFChars(env, to, NULL);
    record_message(env, s, "binary", msg, NULL);
    (*env)->ReleaseStringUTFChars(env, to, s);
    return (*env)->GetArrayLength(env, msg);
}

/* ---- com.siemens.mp.io.Connection: a sent message comes back to this phone's listeners ---- */

#define MAX_LISTENERS 64
static jobject listeners[MAX_LISTENERS];
static int listener_count;

JNIEXPORT void JNICALL Java_com_siemens_mp_io_Connection_setListener0(JNIEnv *env, jobject self)
{
    int i;
    for (i = 0; i < listener_count; i++) {
        if ((*env)->IsSameObject(env, listeners[i], self)) {
            return;
        }
    }
    if (listener_count < MAX_LISTENERS) {
        listeners[listener_count++] = (*env)->NewGlobalRef(env, self);
    }
}

JNIEXPORT void JNICALL Java_com_siemens_mp_io_Connection_send0(JNIEnv *env, jobject self, jbyteArray data, jint appId)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID destField = (*env)->GetFieldID(env, cls, "dest", "Ljava/lang/String;");
    jfieldID appField = (*env)->GetFieldID(env, cls, "appId", "I");
    jfieldID listenerField = (*env)->GetFieldID(env, cls, "listener", "Lcom/siemens/mp/io/ConnectionListener;");
    jstring dest = (*env)->GetObjectField(env, self, destField);
    char to[300];
    const char *s;
    jsize n = (*env)->GetArrayLength(env, data);
    int i;

    s = dest != NULL ? (*env)->GetStringUTFChars(env, dest, NULL) : "INTERNAL";
    snprintf(to, sizeof to, "%s:%d", s, appId);
    if (dest != NULL) {
        (*env)->ReleaseStringUTFChars(env, dest, s);
    }
    record_message(env, to, "binary", data, NULL);

    for (i = 0; i < listener_count; i++) {
        jobject listener;
        if ((*env)->GetIntField(env, listeners[i], appField) != appId
            || (listener = (*env)->GetObjectField(env, listeners[i], listenerField)) == NULL) {
            continue;
        }
        {
            jbyteArray copy = (*env)->NewByteArray(env, n);
            jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
            jclass lc = (*env)->GetObjectClass(env, listener);
            (*env)->SetByteArrayRegion(env, copy, 0, n, b);
            (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
            (*env)->CallVoidMethod(env, listener, (*env)->GetMethodID(env, lc, "receiveData", "([B)V"), copy);
            if ((*env)->ExceptionCheck(env)) {
                return;
            }
        }
    }
}

/* ---- com.siemens.mp.io.File ---- */

static jint open_file(JNIEnv *env, jstring jpath)
{
    char path[PATH_SIZE];
    int fd;
    if (!phone_path(env, jpath, path)) {
        return -1;
    }
    make_parents(path);
    if ((fd = open(path, O_RDWR | O_CREAT, 0644)) < 0) {
        throw_io(env, path);
    }
    return fd;
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_io_File_sysOpen(JNIEnv *env, jobject self, jstring path)
{
    return open_file(env, path);
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_io_File_sysDebugOpen(JNIEnv *env, jclass cls, jstring path)
{
    return open_file(env, path);
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_io_File_sysExists(JNIEnv *env, jclass cls, jstring jpath)
{
    char path[PATH_SIZE];
    struct stat st;
    if (!phone_path(env, jpath, path)) {
        return -1;
    }
    return stat(path, &st) == 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_io_File_sysClose(JNIEnv *env, jclass cls, jint fd)
{
    return close(fd);
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_io_File_sysRead(JNIEnv *env, jclass cls, jint fd, jbyteArray buf, jint off, jint n)
{
    jbyte *b = malloc(n > 0 ? n : 1);
    ssize_t got = read(fd, b, n);
    if (got < 0) {
        free(b);
        throw_io(env, "read");
        return -1;
    }
    (*env)->SetByteArrayRegion(env, buf, off, (jsize) got, b);
    free(b);
    return got == 0 && n > 0 ? -1 : (jint) got;
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_io_File_sysWrite(JNIEnv *env, jclass cls, jint fd, jbyteArray buf, jint off, jint n)
{
    jbyte *b = malloc(n > 0 ? n : 1);
    ssize_t put;
    (*env)->GetByteArrayRegion(env, buf, off, n, b);
    put = write(fd, b, n);
    free(b);
    if (put < 0) {
        throw_io(env, "write");
    }
    return (jint) put;
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_io_File_sysSeek(JNIEnv *env, jclass cls, jint fd, jint pos)
{
    return (jint) lseek(fd, pos, SEEK_SET);
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_io_File_sysLength(JNIEnv *env, jclass cls, jint fd)
{
    struct stat st;
    if (fstat(fd, &st) < 0) {
        throw_io(env, "length");
        return -1;
    }
    return (jint) st.st_size;
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_io_File_sysDelete(JNIEnv *env, jclass cls, jstring jpath)
{
    char path[PATH_SIZE];
    if (!phone_path(env, jpath, path)) {
        return -1;
    }
    return remove(path);
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_io_File_sysRename(JNIEnv *env, jclass cls, jstring from, jstring to)
{
    char a[PATH_SIZE], b[PATH_SIZE];
    if (!phone_path(env, from, a) || !phone_path(env, to, b)) {
        return -1;
    }
    make_parents(b);
    return rename(a, b);
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_io_File_sysCopy(JNIEnv *env, jclass cls, jstring from, jstring to)
{
    char a[PATH_SIZE], b[PATH_SIZE], buf[8192];
    FILE *in, *out;
    size_t n;
    if (!phone_path(env, from, a) || !phone_path(env, to, b)) {
        return -1;
    }
    if ((in = fopen(a, "rb")) == NULL) {
        return -1;
    }
    make_parents(b);
    if ((out = fopen(b, "wb")) == NULL) {
        fclose(in);
        return -1;
    }
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        fwrite(buf, 1, n, out);
    }
    fclose(in);
    return fclose(out) == 0 ? 0 : -1;
}

/* Granted directories are the lines of "granted" */
JNIEXPORT void JNICALL Java_com_siemens_mp_io_File_storeDirEntry(JNIEnv *env, jclass cls, jstring dir, jobject mem)
{
    const char *s = (*env)->GetStringUTFChars(env, dir, NULL);
    if (!has_line("granted", s)) {
        append_line("granted", s);
    }
    (*env)->ReleaseStringUTFChars(env, dir, s);
}

JNIEXPORT jboolean JNICALL Java_com_siemens_mp_io_File_isAccessible(JNIEnv *env, jclass cls, jstring dir)
{
    const char *s = (*env)->GetStringUTFChars(env, dir, NULL);
    jboolean granted = has_line("granted", s) ? JNI_TRUE : JNI_FALSE;
    (*env)->ReleaseStringUTFChars(env, dir, s);
    return granted;
}

JNIEXPORT jboolean JNICALL Java_com_siemens_mp_io_File_sysIsDirectory(JNIEnv *env, jclass cls, jstring jpath)
{
    char path[PATH_SIZE];
    struct stat st;
    return phone_path(env, jpath, path) && stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

JNIEXPORT jobjectArray JNICALL Java_com_siemens_mp_io_File_sysList(JNIEnv *env, jclass cls, jstring jpath)
{
    char path[PATH_SIZE];
    struct dirent **names;
    jobjectArray list;
    int n, i, k = 0;
    if (!phone_path(env, jpath, path) || (n = scandir(path, &names, NULL, alphasort)) < 0) {
        return NULL;
    }
    list = (*env)->NewObjectArray(env, n - 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < n; i++) {
        if (strcmp(names[i]->d_name, ".") && strcmp(names[i]->d_name, "..")) {
            (*env)->SetObjectArrayElement(env, list, k++, (*env)->NewStringUTF(env, names[i]->d_name));
        }
        free(names[i]);
    }
    free(names);
    return list;
}

JNIEXPORT jint JNICALL Java_com_siemens_mp_io_File_spaceAvailable(JNIEnv *env, jclass cls)
{
    struct statvfs vfs;
    unsigned long long free_bytes;
    if (statvfs(device_dir, &vfs) < 0) {
        throw_io(env, device_dir);
        return -1;
    }
    free_bytes = (unsigned long long) vfs.f_bavail * vfs.f_frsize;
    return free_bytes > 0x7fffffff ? 0x7fffffff : (jint) free_bytes;
}

/* The application's own storage folder on drive a: */
JNIEXPORT jstring JNICALL Java_com_siemens_mp_io_File_getStoragePath(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "a:/storage/");
}

JNIEXPORT void JNICALL Java_com_siemens_mp_io_File_truncate(JNIEnv *env, jclass cls, jint fd, jint length)
{
    if (ftruncate(fd, length) < 0) {
        throw_io(env, "truncate");
    }
}

/* ---- com.siemens.mp.lcdui.Image: the picture is encoded by the Java runtime's image writer ---- */

JNIEXPORT void JNICALL Java_com_siemens_mp_lcdui_Image_writeRGB(JNIEnv *env, jclass cls, jintArray rgb, jint w, jint h, jstring jpath, jint format)
{
    char path[PATH_SIZE];
    jclass bi, io, file;
    jobject image, target;
    jboolean written;
    if (!phone_path(env, jpath, path)) {
        return;
    }
    make_parents(path);
    bi = (*env)->FindClass(env, "java/awt/image/BufferedImage");
    image = (*env)->NewObject(env, bi, (*env)->GetMethodID(env, bi, "<init>", "(III)V"), w, h, 1 /* TYPE_INT_RGB */);
    (*env)->CallVoidMethod(env, image, (*env)->GetMethodID(env, bi, "setRGB", "(IIII[III)V"), 0, 0, w, h, rgb, 0, w);
    file = (*env)->FindClass(env, "java/io/File");
    target = (*env)->NewObject(env, file, (*env)->GetMethodID(env, file, "<init>", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, path));
    io = (*env)->FindClass(env, "javax/imageio/ImageIO");
    written = (*env)->CallStaticBooleanMethod(env, io,
        (*env)->GetStaticMethodID(env, io, "write", "(Ljava/awt/image/RenderedImage;Ljava/lang/String;Ljava/io/File;)Z"),
        image, (*env)->NewStringUTF(env, format == 2 ? "jpg" : "png"), target);
    if (!(*env)->ExceptionCheck(env) && !written) {
        errno = EINVAL;
        throw_io(env, path);
    }
}
