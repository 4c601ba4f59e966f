/*
 * Stand-in for the Siemens phone firmware: the JNI side of every native
 * method of com.siemens.mp. It is loaded as a JVM agent,
 *   -agentpath:libdevice.so=<device folder>
 * and does its work on files of the device folder (see README.md).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <sys/stat.h>

static char device_dir[4096] = ".";

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    if (options != NULL && *options) {
        snprintf(device_dir, sizeof device_dir, "%s", options);
    }
    mkdir(device_dir, 0755);
    return 0;
}

/* The path of a file of the device folder */
static void device_file(char *out, size_t size, const char *name)
{
    snprintf(out, size, "%s/%s", device_dir, name);
}

static void write_text(const char *name, const char *text)
{
    char path[4200];
    FILE *f;
    device_file(path, sizeof path, name);
    if ((f = fopen(path, "w")) != NULL) {
        fputs(text, f);
        fclose(f);
    }
}

/* com.siemens.mp.game.Light: the backlight state is the file "light" */
JNIEXPORT void JNICALL Java_com_siemens_mp_game_Light_setLightOn(JNIEnv *env, jclass cls)
{
    write_text("light", "on\n");
}

JNIEXPORT void JNICALL Java_com_siemens_mp_game_Light_setLightOff(JNIEnv *env, jclass cls)
{
    write_text("light", "off\n");
}
