/*
 * Stand-in for the device's native secure-storage library libsecure_storage_jni, which only the
 * device has. It backs com.sec.android.securestorage.SecureStorageJNI: each name's bytes are kept
 * in memory for the life of the process; an unknown name gives NULL.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

struct entry {
    char *name;
    jbyte *data;
    jsize length;
    struct entry *next;
};

static struct entry *entries;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct entry *find(const char *name) {
    struct entry *e;
    for (e = entries; e != NULL; e = e->next) {
        if (strcmp(e->name, name) == 0) {
            return e;
        }
    }
    return NULL;
}

JNIEXPORT jbyteArray JNICALL
Java_com_sec_android_securestorage_SecureStorageJNI_get(JNIEnv *env, jobject self, jstring name) {
    jbyteArray result = NULL;
    const char *key;
    struct entry *e;
    if (name == NULL) {
        return NULL;
    }
    key = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    e = find(key);
    if (e != NULL) {
        result = (*env)->NewByteArray(env, e->length);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, e->length, e->data);
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, key);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_sec_android_securestorage_SecureStorageJNI_put(JNIEnv *env, jobject self, jstring name,
                                                        jbyteArray data) {
    const char *key;
    struct entry *e;
    jsize length;
    jbyte *copy;
    if (name == NULL || data == NULL) {
        return JNI_FALSE;
    }
    length = (*env)->GetArrayLength(env, data);
    copy = malloc(length > 0 ? length : 1);
    if (copy == NULL) {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, data, 0, length, copy);
    key = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    e = find(key);
    if (e == NULL) {
        e = calloc(1, sizeof(*e));
        e->name = strdup(key);
        e->next = entries;
        entries = e;
    } else {
        free(e->data);
    }
    e->data = copy;
    e->length = length;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, key);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_sec_android_securestorage_SecureStorageJNI_isSupported(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}
