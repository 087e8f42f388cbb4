/* Stand-in for the native scanning engine: a small signature matcher behind the JNI methods of
 * com.fenremex.security.core.AvEngine, driven by a plain-text signature database (zms.db).
 *
 * Build (the pom does this into target/native):
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libengine.so engine.c
 *
 * Database: one record a line, fields split by blanks; blank lines and lines starting with '#'
 * are skipped, any other line makes the database invalid:
 *   version=<N>                    exactly one, N > 0
 *   file <Name> <hex>              bytes that mark an infected file, found anywhere in it
 *   cert white|threat|input <Name> <hex>
 *                                  trusted signer, malicious signer, or malicious signer of
 *                                  input apps only (scanCert(.., true))
 * The first matching record in file order wins. scan answers {"result":..,"threat_name":..},
 * scanCert adds "threat_description" ("White" for a trusted signer); both answer "error: .."
 * when the file can't be read or no database is loaded.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct sig {
    char kind; /* 'f' file, or the cert kind's first letter: 'w', 't', 'i' */
    char *name;
    unsigned char *bytes;
    size_t len;
};

struct db {
    int version;
    struct sig *sigs;
    size_t count;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct db *loaded = NULL;
static char db_path[PATH_MAX]; /* filesDir/zms.db, set by initialize */

static void db_free(struct db *d)
{
    size_t i;
    if (d == NULL)
        return;
    for (i = 0; i < d->count; i++) {
        free(d->sigs[i].name);
        free(d->sigs[i].bytes);
    }
    free(d->sigs);
    free(d);
}

/* Reads a whole file (a pipe too) into a malloc'd buffer; NULL when it can't be read. */
static char *read_file(const char *path, size_t *len)
{
    FILE *f = fopen(path, "rb");
    char *buf = NULL, *grown;
    size_t cap = 0;
    if (f == NULL)
        return NULL;
    *len = 0;
    for (;;) {
        if (*len == cap) {
            if ((grown = realloc(buf, cap = 2 * cap + 65536)) == NULL)
                break;
            buf = grown;
        }
        *len += fread(buf + *len, 1, cap - *len, f);
        if (feof(f) || ferror(f))
            break;
    }
    if (!feof(f) || ferror(f)) {
        free(buf);
        buf = NULL;
    }
    fclose(f);
    return buf;
}

/* Adds one line's record to d; 0 when the line is valid. */
static int parse_line(struct db *d, char *line)
{
    char *tok[5], *save, *name, *hex, kind;
    int n = 0;
    size_t len, i;
    struct sig *grown;
    unsigned char *bytes;

    while (n < 5 && (tok[n] = strtok_r(n ? NULL : line, " \t\r", &save)) != NULL)
        n++;
    if (n == 0 || tok[0][0] == '#')
        return 0;
    if (strncmp(tok[0], "version=", 8) == 0) {
        char *end;
        long v = strtol(tok[0] + 8, &end, 10);
        if (n != 1 || d->version != 0 || *end != '\0' || v < 1 || v > INT_MAX)
            return -1;
        d->version = (int)v;
        return 0;
    }
    if (n == 3 && strcmp(tok[0], "file") == 0) {
        kind = 'f', name = tok[1], hex = tok[2];
    } else if (n == 4 && strcmp(tok[0], "cert") == 0
               && (strcmp(tok[1], "white") == 0 || strcmp(tok[1], "threat") == 0
                   || strcmp(tok[1], "input") == 0)) {
        kind = tok[1][0], name = tok[2], hex = tok[3];
    } else {
        return -1;
    }
    len = strlen(hex) / 2;
    if (len == 0 || hex[2 * len] != '\0' || hex[strspn(hex, "0123456789abcdefABCDEF")] != '\0'
        || strpbrk(name, "\"\\") != NULL)
        return -1;
    grown = realloc(d->sigs, (d->count + 1) * sizeof *d->sigs);
    if (grown == NULL)
        return -1;
    d->sigs = grown;
    if ((bytes = malloc(len)) == NULL || (name = strdup(name)) == NULL) {
        free(bytes);
        return -1;
    }
    for (i = 0; i < len; i++)
        sscanf(hex + 2 * i, "%2hhx", &bytes[i]);
    d->sigs[d->count++] = (struct sig){ kind, name, bytes, len };
    return 0;
}

/* Parses a database image; NULL when it is invalid. */
static struct db *db_parse(const char *text, size_t len)
{
    char *copy = malloc(len + 1), *line, *save;
    struct db *d = calloc(1, sizeof *d);
    if (copy == NULL || d == NULL) {
        free(copy);
        free(d);
        return NULL;
    }
    memcpy(copy, text, len);
    copy[len] = '\0';
    for (line = strtok_r(copy, "\n", &save); line != NULL && d != NULL;
         line = strtok_r(NULL, "\n", &save)) {
        if (parse_line(d, line) != 0) {
            db_free(d);
            d = NULL;
        }
    }
    free(copy);
    if (d != NULL && d->version == 0) {
        db_free(d);
        d = NULL;
    }
    return d;
}

static jstring answer(JNIEnv *env, int threat, const char *name, const char *desc)
{
    char json[2 * strlen(name) + 80]; /* desc is name, "Clean" or "White" */
    if (desc == NULL)
        snprintf(json, sizeof json, "{\"result\":%s,\"threat_name\":\"%s\"}",
                 threat ? "true" : "false", name);
    else
        snprintf(json, sizeof json,
                 "{\"result\":%s,\"threat_name\":\"%s\",\"threat_description\":\"%s\"}",
                 threat ? "true" : "false", name, desc);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jint JNICALL
Java_com_fenremex_security_core_AvEngine_initialize(JNIEnv *env, jobject self, jstring dir)
{
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    char *text;
    size_t len;
    int rc;
    (void)self;
    pthread_mutex_lock(&lock);
    db_free(loaded);
    loaded = NULL;
    snprintf(db_path, sizeof db_path, "%s/zms.db", d);
    if ((text = read_file(db_path, &len)) != NULL) {
        loaded = db_parse(text, len);
        free(text);
    }
    rc = loaded == NULL;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    return rc;
}

/* Installs the database at path as filesDir/zms.db once it parses; the loaded one stays. */
JNIEXPORT jint JNICALL
Java_com_fenremex_security_core_AvEngine_updateDB(JNIEnv *env, jobject self, jstring path)
{
    const char *src = (*env)->GetStringUTFChars(env, path, NULL);
    char *text;
    size_t len;
    struct db *d;
    FILE *f;
    int rc = 1;
    (void)self;
    pthread_mutex_lock(&lock);
    if (db_path[0] != '\0' && (text = read_file(src, &len)) != NULL) {
        if ((d = db_parse(text, len)) != NULL && (f = fopen(db_path, "wb")) != NULL) {
            rc = fwrite(text, 1, len, f) != len;
            rc |= fclose(f) != 0;
        }
        db_free(d);
        free(text);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, src);
    return rc;
}

JNIEXPORT jint JNICALL
Java_com_fenremex_security_core_AvEngine_getDBVersion(JNIEnv *env, jobject self)
{
    jint v;
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    v = loaded ? loaded->version : 0;
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jstring JNICALL
Java_com_fenremex_security_core_AvEngine_scan(JNIEnv *env, jobject self, jstring path)
{
    const char *p;
    char *data;
    size_t len, i;
    jstring r;
    (void)self;
    if (path == NULL)
        return (*env)->NewStringUTF(env, "error: cannot read file");
    p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    if (loaded == NULL) {
        r = (*env)->NewStringUTF(env, "error: no database loaded");
    } else if ((data = read_file(p, &len)) == NULL) {
        r = (*env)->NewStringUTF(env, "error: cannot read file");
    } else {
        for (i = 0; i < loaded->count; i++) {
            const struct sig *s = &loaded->sigs[i];
            if (s->kind == 'f' && memmem(data, len, s->bytes, s->len) != NULL)
                break;
        }
        r = i < loaded->count ? answer(env, 1, loaded->sigs[i].name, NULL)
                              : answer(env, 0, "Clean", NULL);
        free(data);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return r;
}

JNIEXPORT jstring JNICALL
Java_com_fenremex_security_core_AvEngine_scanCert(JNIEnv *env, jobject self, jbyteArray data,
                                                  jboolean input_app)
{
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    const struct sig *s = NULL;
    size_t i;
    jstring r;
    (void)self;
    pthread_mutex_lock(&lock);
    if (loaded == NULL) {
        r = (*env)->NewStringUTF(env, "error: no database loaded");
    } else {
        for (i = 0; i < loaded->count; i++) {
            s = &loaded->sigs[i];
            if (s->kind != 'f' && (s->kind != 'i' || input_app)
                && memmem(bytes, (size_t)n, s->bytes, s->len) != NULL)
                break;
        }
        if (i == loaded->count)
            r = answer(env, 0, "Clean", "Clean");
        else if (s->kind == 'w')
            r = answer(env, 0, "Clean", "White");
        else
            r = answer(env, 1, s->name, s->name);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return r;
}

JNIEXPORT jint JNICALL
Java_com_fenremex_security_core_AvEngine_destroy(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    db_free(loaded);
    loaded = NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}
