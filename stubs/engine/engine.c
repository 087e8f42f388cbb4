/* Stand-in for the native scanning engine: a small signature matcher behind the JNI methods of
 * com.fenremex.security.core.AvEngine, driven by a plain-text signature database (zms.db).
 *
 * Build (host JVM, e.g. under Robolectric):
 *   gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/libengine.so stubs/engine/engine.c
 *
 * Database format (text, one record a line, fields separated by spaces or tabs):
 *
 *   # comment                          a line whose first non-blank character is '#'
 *                                      blank lines are ignored; a trailing '\r' is ignored
 *   version=<N>                        exactly one such line, N decimal, 1..2147483647
 *   file <Name> <hex>                  file signature
 *   cert white <Name> <hex>            whitelisted signer certificate
 *   cert threat <Name> <hex>           malicious signer certificate
 *   cert input <Name> <hex>            malicious signer, reported only for input apps
 *                                      (keyboards / default SMS app: scanCert(.., true))
 *
 *   <Name> is one token of printable ASCII (0x21..0x7e). For file, threat and input records
 *   the names "Clean" and "White" (any case) are reserved, since the app reads those
 *   words as verdicts. <hex> is a non-empty, even-length run of hex digits (either case),
 *   the raw signature bytes. Anything else (no version line, two version lines, bad number,
 *   bad hex, unknown record kind, wrong field count, NUL byte) makes the database malformed.
 *
 * Matching: a signature matches when its bytes occur anywhere in the scanned data (plain
 * substring search). When several records match, the FIRST matching record in database
 * order wins, for files and for certificates alike. So a white entry listed before a threat
 * entry that also matches makes the signer white, and vice versa.
 *
 * Answers:
 *   initialize(filesDir)  frees any earlier state, remembers filesDir, loads filesDir/zms.db;
 *                         0 on success, non-zero when the file is missing/unreadable/malformed
 *                         (filesDir stays remembered so updateDB can still install a good db).
 *   getDBVersion()        version of the loaded database, 0 when none is loaded.
 *   scan(path)            {"result":true,"threat_name":"<Name>"} or
 *                         {"result":false,"threat_name":"Clean"}; a string starting with
 *                         "error:" (not JSON) when path is null/unreadable or no db is loaded.
 *   scanCert(data, input) {"result":false,"threat_name":"Clean","threat_description":"White"}
 *                         {"result":false,"threat_name":"Clean","threat_description":"Clean"}
 *                         {"result":true,"threat_name":"<Name>","threat_description":"<Name>"}
 *                         or an "error:" string when data is null or no db is loaded.
 *   updateDB(path)        validates the file at path as a database, then installs it as
 *                         filesDir/zms.db (temp file in filesDir + rename); 0 on success,
 *                         non-zero when invalid, unreadable, or no filesDir is known. The loaded
 *                         database is untouched: the caller does destroy() + initialize().
 *   destroy()             frees the loaded database and the remembered filesDir; answers 0.
 *
 * All entry points are serialised by one mutex, so a scan running on one thread cannot see
 * the database freed under it by destroy()/initialize() on another.
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define DB_FILE_NAME "zms.db"
#define DB_TEMP_NAME "zms.db.tmp"
#define SCAN_CHUNK (64 * 1024)

enum sig_kind { SIG_FILE, SIG_CERT_WHITE, SIG_CERT_THREAT, SIG_CERT_INPUT };

struct sig {
    enum sig_kind kind;
    char *name;
    unsigned char *bytes;
    size_t len;
};

struct sig_list {
    struct sig *items;
    size_t count;
    size_t cap;
};

struct db {
    int version;
    struct sig_list files;
    struct sig_list certs;
    size_t max_file_sig;
};

static pthread_mutex_t engine_lock = PTHREAD_MUTEX_INITIALIZER;
static struct db *loaded_db = NULL;
static char *files_dir = NULL;

static const char ERR_NO_DB[] = "error: no database loaded";
static const char ERR_READ[] = "error: cannot read file";
static const char ERR_NO_CERT[] = "error: no certificate data";
static const char ERR_MEMORY[] = "error: out of memory";

/* ---------------------------------------------------------------- database */

static void sig_list_free(struct sig_list *l)
{
    size_t i;
    for (i = 0; i < l->count; i++) {
        free(l->items[i].name);
        free(l->items[i].bytes);
    }
    free(l->items);
    l->items = NULL;
    l->count = l->cap = 0;
}

static void db_free(struct db *d)
{
    if (d == NULL)
        return;
    sig_list_free(&d->files);
    sig_list_free(&d->certs);
    free(d);
}

/* Takes ownership of name and bytes (frees them on failure). */
static int sig_list_add(struct sig_list *l, enum sig_kind kind, char *name,
                        unsigned char *bytes, size_t len)
{
    if (l->count == l->cap) {
        size_t ncap = l->cap ? l->cap * 2 : 16;
        struct sig *n;
        if (ncap < l->cap || ncap > (size_t)-1 / sizeof(struct sig))
            goto fail;
        n = realloc(l->items, ncap * sizeof(struct sig));
        if (n == NULL)
            goto fail;
        l->items = n;
        l->cap = ncap;
    }
    l->items[l->count].kind = kind;
    l->items[l->count].name = name;
    l->items[l->count].bytes = bytes;
    l->items[l->count].len = len;
    l->count++;
    return 0;
fail:
    free(name);
    free(bytes);
    return -1;
}

static int is_blank(char c)
{
    return c == ' ' || c == '\t';
}

static int hex_value(char c)
{
    if (c >= '0' && c <= '9')
        return c - '0';
    if (c >= 'a' && c <= 'f')
        return c - 'a' + 10;
    if (c >= 'A' && c <= 'F')
        return c - 'A' + 10;
    return -1;
}

static int token_is(const char *tok, size_t len, const char *word)
{
    return strlen(word) == len && memcmp(tok, word, len) == 0;
}

static int token_is_nocase(const char *tok, size_t len, const char *word)
{
    size_t i;
    if (strlen(word) != len)
        return 0;
    for (i = 0; i < len; i++) {
        char a = tok[i], b = word[i];
        if (a >= 'A' && a <= 'Z')
            a = (char)(a - 'A' + 'a');
        if (b >= 'A' && b <= 'Z')
            b = (char)(b - 'A' + 'a');
        if (a != b)
            return 0;
    }
    return 1;
}

static char *parse_name(const char *tok, size_t len, int reserved_forbidden)
{
    size_t i;
    char *name;
    if (len == 0)
        return NULL;
    for (i = 0; i < len; i++) {
        unsigned char c = (unsigned char)tok[i];
        if (c < 0x21 || c > 0x7e)
            return NULL;
    }
    if (reserved_forbidden
        && (token_is_nocase(tok, len, "clean") || token_is_nocase(tok, len, "white")))
        return NULL;
    name = malloc(len + 1);
    if (name == NULL)
        return NULL;
    memcpy(name, tok, len);
    name[len] = '\0';
    return name;
}

static unsigned char *parse_hex(const char *tok, size_t len, size_t *out_len)
{
    size_t i, n;
    unsigned char *bytes;
    if (len == 0 || len % 2 != 0)
        return NULL;
    n = len / 2;
    bytes = malloc(n);
    if (bytes == NULL)
        return NULL;
    for (i = 0; i < n; i++) {
        int hi = hex_value(tok[2 * i]), lo = hex_value(tok[2 * i + 1]);
        if (hi < 0 || lo < 0) {
            free(bytes);
            return NULL;
        }
        bytes[i] = (unsigned char)(hi * 16 + lo);
    }
    *out_len = n;
    return bytes;
}

/* Decimal 1..2147483647, digits only. Returns 0 when invalid. */
static int parse_version(const char *s, size_t len)
{
    long v = 0;
    size_t i;
    if (len == 0)
        return 0;
    for (i = 0; i < len; i++) {
        if (s[i] < '0' || s[i] > '9')
            return 0;
        if (v > (2147483647L - (s[i] - '0')) / 10)
            return 0; /* would exceed 2147483647 */
        v = v * 10 + (s[i] - '0');
    }
    return v < 1 ? 0 : (int)v;
}

#define MAX_TOKENS 5

/* Parses one line (without its '\n'). Returns 0 on success, -1 when malformed or OOM. */
static int parse_line(struct db *d, const char *line, size_t len)
{
    const char *tok[MAX_TOKENS];
    size_t tlen[MAX_TOKENS];
    size_t ntok = 0, i = 0;

    if (len > 0 && line[len - 1] == '\r')
        len--;
    while (i < len) {
        size_t start;
        while (i < len && is_blank(line[i]))
            i++;
        if (i >= len)
            break;
        if (ntok == 0 && line[i] == '#')
            return 0; /* comment */
        if (ntok == MAX_TOKENS)
            return -1; /* too many fields for any record */
        start = i;
        while (i < len && !is_blank(line[i]))
            i++;
        tok[ntok] = line + start;
        tlen[ntok] = i - start;
        ntok++;
    }
    if (ntok == 0)
        return 0; /* blank line */

    if (tlen[0] > 8 && memcmp(tok[0], "version=", 8) == 0) {
        int v;
        if (ntok != 1 || d->version != 0)
            return -1;
        v = parse_version(tok[0] + 8, tlen[0] - 8);
        if (v == 0)
            return -1;
        d->version = v;
        return 0;
    }

    if (token_is(tok[0], tlen[0], "file")) {
        char *name;
        unsigned char *bytes;
        size_t blen;
        if (ntok != 3)
            return -1;
        name = parse_name(tok[1], tlen[1], 1);
        if (name == NULL)
            return -1;
        bytes = parse_hex(tok[2], tlen[2], &blen);
        if (bytes == NULL) {
            free(name);
            return -1;
        }
        if (sig_list_add(&d->files, SIG_FILE, name, bytes, blen) != 0)
            return -1;
        if (blen > d->max_file_sig)
            d->max_file_sig = blen;
        return 0;
    }

    if (token_is(tok[0], tlen[0], "cert")) {
        enum sig_kind kind;
        char *name;
        unsigned char *bytes;
        size_t blen;
        if (ntok != 4)
            return -1;
        if (token_is(tok[1], tlen[1], "white"))
            kind = SIG_CERT_WHITE;
        else if (token_is(tok[1], tlen[1], "threat"))
            kind = SIG_CERT_THREAT;
        else if (token_is(tok[1], tlen[1], "input"))
            kind = SIG_CERT_INPUT;
        else
            return -1;
        name = parse_name(tok[2], tlen[2], kind != SIG_CERT_WHITE);
        if (name == NULL)
            return -1;
        bytes = parse_hex(tok[3], tlen[3], &blen);
        if (bytes == NULL) {
            free(name);
            return -1;
        }
        return sig_list_add(&d->certs, kind, name, bytes, blen);
    }

    return -1; /* unknown record kind */
}

/* Parses a whole database image. Returns NULL when malformed or out of memory. */
static struct db *db_parse(const char *data, size_t len)
{
    struct db *d;
    size_t pos = 0;

    if (memchr(data, '\0', len) != NULL)
        return NULL;
    d = calloc(1, sizeof(*d));
    if (d == NULL)
        return NULL;
    while (pos < len) {
        const char *nl = memchr(data + pos, '\n', len - pos);
        size_t end = nl ? (size_t)(nl - data) : len;
        if (parse_line(d, data + pos, end - pos) != 0) {
            db_free(d);
            return NULL;
        }
        pos = end + 1;
    }
    if (d->version == 0) {
        db_free(d);
        return NULL;
    }
    return d;
}

/* Reads a whole stream into a malloc'd buffer. Returns NULL on error (incl. read errors). */
static char *read_all(FILE *f, size_t *out_len)
{
    size_t cap = 4096, len = 0;
    char *buf = malloc(cap);
    if (buf == NULL)
        return NULL;
    for (;;) {
        size_t n;
        if (len == cap) {
            char *nb;
            if (cap > (size_t)-1 / 2) {
                free(buf);
                return NULL;
            }
            nb = realloc(buf, cap * 2);
            if (nb == NULL) {
                free(buf);
                return NULL;
            }
            buf = nb;
            cap *= 2;
        }
        n = fread(buf + len, 1, cap - len, f);
        len += n;
        if (n == 0 || len < cap) {
            if (ferror(f)) {
                free(buf);
                return NULL;
            }
            if (feof(f))
                break;
        }
    }
    *out_len = len;
    return buf;
}

static char *read_file(const char *path, size_t *out_len)
{
    FILE *f = fopen(path, "rb");
    char *buf;
    if (f == NULL)
        return NULL;
    buf = read_all(f, out_len);
    fclose(f);
    return buf;
}

static char *path_join(const char *dir, const char *name)
{
    size_t dl = strlen(dir), nl = strlen(name);
    char *p = malloc(dl + 1 + nl + 1);
    if (p == NULL)
        return NULL;
    memcpy(p, dir, dl);
    p[dl] = '/';
    memcpy(p + dl + 1, name, nl + 1);
    return p;
}

/* ---------------------------------------------------------------- matching */

static int contains(const unsigned char *hay, size_t hlen, const unsigned char *needle,
                    size_t nlen)
{
    const unsigned char *p = hay, *end;
    if (nlen == 0)
        return 1;
    if (hlen < nlen)
        return 0;
    end = hay + (hlen - nlen); /* last possible start */
    while (p <= end) {
        p = memchr(p, needle[0], (size_t)(end - p) + 1);
        if (p == NULL)
            return 0;
        if (memcmp(p, needle, nlen) == 0)
            return 1;
        p++;
    }
    return 0;
}

/* Streams the file with an overlap of (longest signature - 1) bytes between chunks.
 * On success stores the index of the first matching file signature in database order
 * (or -1 for none) in *match and returns 0; returns -1 when the file cannot be read,
 * -2 when out of memory. */
static int scan_file(const struct db *d, const char *path, long *match)
{
    FILE *f;
    unsigned char *buf;
    size_t overlap = d->max_file_sig > 0 ? d->max_file_sig - 1 : 0;
    size_t have = 0;
    size_t best = d->files.count; /* only signatures before best can still improve */
    int rc = 0;

    f = fopen(path, "rb");
    if (f == NULL)
        return -1;
    if (overlap > (size_t)-1 - SCAN_CHUNK) {
        fclose(f);
        return -2;
    }
    buf = malloc(overlap + SCAN_CHUNK);
    if (buf == NULL) {
        fclose(f);
        return -2;
    }
    for (;;) {
        size_t n = fread(buf + have, 1, SCAN_CHUNK, f), i;
        if (n == 0) {
            if (ferror(f))
                rc = -1;
            break;
        }
        have += n;
        for (i = 0; i < best; i++) {
            const struct sig *s = &d->files.items[i];
            if (contains(buf, have, s->bytes, s->len)) {
                best = i;
                break;
            }
        }
        if (best == 0)
            break;
        if (have > overlap) {
            memmove(buf, buf + (have - overlap), overlap);
            have = overlap;
        }
    }
    free(buf);
    fclose(f);
    if (rc == 0)
        *match = best < d->files.count ? (long)best : -1;
    return rc;
}

/* ---------------------------------------------------------------- JSON & strings */

/* Appends s to out as JSON string contents; returns the new write position.
 * out must have room for 6 * strlen(s) bytes. */
static char *json_escape(char *out, const char *s)
{
    static const char hex[] = "0123456789abcdef";
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') {
            *out++ = '\\';
            *out++ = (char)c;
        } else if (c < 0x20) {
            *out++ = '\\';
            *out++ = 'u';
            *out++ = '0';
            *out++ = '0';
            *out++ = hex[c >> 4];
            *out++ = hex[c & 15];
        } else {
            *out++ = (char)c;
        }
    }
    return out;
}

/* Builds {"result":R,"threat_name":"N"[,"threat_description":"D"]} in a malloc'd buffer. */
static char *json_result(int result, const char *name, const char *desc)
{
    size_t nl = strlen(name), dl = desc ? strlen(desc) : 0, size;
    char *buf, *p;
    if (nl > ((size_t)-1 - 128) / 12 || dl > ((size_t)-1 - 128) / 12)
        return NULL;
    size = 128 + 6 * nl + 6 * dl;
    buf = malloc(size);
    if (buf == NULL)
        return NULL;
    p = buf;
    p += sprintf(p, "{\"result\":%s,\"threat_name\":\"", result ? "true" : "false");
    p = json_escape(p, name);
    *p++ = '"';
    if (desc != NULL) {
        p += sprintf(p, ",\"threat_description\":\"");
        p = json_escape(p, desc);
        *p++ = '"';
    }
    *p++ = '}';
    *p = '\0';
    return buf;
}

/* Java String -> malloc'd standard UTF-8 (not JNI "modified" UTF-8, so paths with
 * supplementary characters come out as the file system spells them). Returns NULL on
 * OOM or when the string holds a NUL character. Lone surrogates become U+FFFD. */
static char *jstring_to_utf8(JNIEnv *env, jstring s)
{
    jsize n = (*env)->GetStringLength(env, s), i;
    jchar *u;
    char *out, *p;
    if (n < 0 || (size_t)n > ((size_t)-1 - 1) / 3)
        return NULL;
    u = malloc(((size_t)n + 1) * sizeof(jchar));
    if (u == NULL)
        return NULL;
    (*env)->GetStringRegion(env, s, 0, n, u);
    out = malloc((size_t)n * 3 + 1);
    if (out == NULL) {
        free(u);
        return NULL;
    }
    p = out;
    for (i = 0; i < n; i++) {
        unsigned long c = u[i];
        if (c == 0) {
            free(u);
            free(out);
            return NULL;
        }
        if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && u[i + 1] >= 0xDC00
            && u[i + 1] <= 0xDFFF) {
            c = 0x10000 + ((c - 0xD800) << 10) + (u[i + 1] - 0xDC00);
            i++;
        } else if (c >= 0xD800 && c <= 0xDFFF) {
            c = 0xFFFD;
        }
        if (c < 0x80) {
            *p++ = (char)c;
        } else if (c < 0x800) {
            *p++ = (char)(0xC0 | (c >> 6));
            *p++ = (char)(0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            *p++ = (char)(0xE0 | (c >> 12));
            *p++ = (char)(0x80 | ((c >> 6) & 0x3F));
            *p++ = (char)(0x80 | (c & 0x3F));
        } else { /* surrogate pair: 2 UTF-16 units -> 4 bytes, within the 3-per-unit budget */
            *p++ = (char)(0xF0 | (c >> 18));
            *p++ = (char)(0x80 | ((c >> 12) & 0x3F));
            *p++ = (char)(0x80 | ((c >> 6) & 0x3F));
            *p++ = (char)(0x80 | (c & 0x3F));
        }
    }
    *p = '\0';
    free(u);
    return out;
}

/* Our strings are ASCII, so NewStringUTF is exact. Frees s. */
static jstring to_jstring(JNIEnv *env, char *s)
{
    jstring r;
    if (s == NULL)
        return (*env)->NewStringUTF(env, ERR_MEMORY);
    r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}

/* ---------------------------------------------------------------- JNI */

JNIEXPORT jint JNICALL
Java_com_fenremex_security_core_AvEngine_initialize(JNIEnv *env, jobject self, jstring dir)
{
    char *path, *data;
    size_t len;
    struct db *d;
    (void)self;

    pthread_mutex_lock(&engine_lock);
    db_free(loaded_db);
    loaded_db = NULL;
    free(files_dir);
    files_dir = NULL;
    if (dir == NULL) {
        pthread_mutex_unlock(&engine_lock);
        return 1;
    }
    files_dir = jstring_to_utf8(env, dir);
    if (files_dir == NULL) {
        pthread_mutex_unlock(&engine_lock);
        return 2;
    }
    path = path_join(files_dir, DB_FILE_NAME);
    if (path == NULL) {
        pthread_mutex_unlock(&engine_lock);
        return 2;
    }
    data = read_file(path, &len);
    free(path);
    if (data == NULL) {
        pthread_mutex_unlock(&engine_lock);
        return 3;
    }
    d = db_parse(data, len);
    free(data);
    if (d == NULL) {
        pthread_mutex_unlock(&engine_lock);
        return 4;
    }
    loaded_db = d;
    pthread_mutex_unlock(&engine_lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_fenremex_security_core_AvEngine_updateDB(JNIEnv *env, jobject self, jstring src)
{
    char *src_path, *data, *dest = NULL, *tmp = NULL;
    size_t len;
    struct db *d;
    FILE *f;
    int rc = 0;
    (void)self;

    if (src == NULL)
        return 1;
    src_path = jstring_to_utf8(env, src);
    if (src_path == NULL)
        return 2;

    pthread_mutex_lock(&engine_lock);
    if (files_dir == NULL) {
        rc = 5;
        goto out;
    }
    data = read_file(src_path, &len);
    if (data == NULL) {
        rc = 3;
        goto out;
    }
    d = db_parse(data, len);
    if (d == NULL) {
        free(data);
        rc = 4;
        goto out;
    }
    db_free(d); /* valid: install the exact bytes that were checked */

    dest = path_join(files_dir, DB_FILE_NAME);
    tmp = path_join(files_dir, DB_TEMP_NAME);
    if (dest == NULL || tmp == NULL) {
        free(data);
        rc = 2;
        goto out;
    }
    f = fopen(tmp, "wb");
    if (f == NULL) {
        free(data);
        rc = 6;
        goto out;
    }
    if (fwrite(data, 1, len, f) != len || fflush(f) != 0 || fsync(fileno(f)) != 0)
        rc = 6;
    if (fclose(f) != 0)
        rc = 6;
    free(data);
    if (rc == 0 && rename(tmp, dest) != 0)
        rc = 7;
    if (rc != 0)
        remove(tmp);
out:
    pthread_mutex_unlock(&engine_lock);
    free(src_path);
    free(dest);
    free(tmp);
    return rc;
}

JNIEXPORT jint JNICALL
Java_com_fenremex_security_core_AvEngine_getDBVersion(JNIEnv *env, jobject self)
{
    jint v;
    (void)env;
    (void)self;
    pthread_mutex_lock(&engine_lock);
    v = loaded_db ? loaded_db->version : 0;
    pthread_mutex_unlock(&engine_lock);
    return v;
}

JNIEXPORT jstring JNICALL
Java_com_fenremex_security_core_AvEngine_scan(JNIEnv *env, jobject self, jstring jpath)
{
    char *path;
    char *answer = NULL;
    const char *err = NULL;
    long match = -1;
    int rc;
    (void)self;

    if (jpath == NULL)
        return (*env)->NewStringUTF(env, ERR_READ);
    path = jstring_to_utf8(env, jpath);
    if (path == NULL)
        return (*env)->NewStringUTF(env, ERR_READ);

    pthread_mutex_lock(&engine_lock);
    if (loaded_db == NULL) {
        err = ERR_NO_DB;
    } else {
        rc = scan_file(loaded_db, path, &match);
        if (rc == -1)
            err = ERR_READ;
        else if (rc == -2)
            err = ERR_MEMORY;
        else if (match >= 0)
            answer = json_result(1, loaded_db->files.items[match].name, NULL);
        else
            answer = json_result(0, "Clean", NULL);
    }
    pthread_mutex_unlock(&engine_lock);
    free(path);

    if (err != NULL)
        return (*env)->NewStringUTF(env, err);
    return to_jstring(env, answer);
}

JNIEXPORT jstring JNICALL
Java_com_fenremex_security_core_AvEngine_scanCert(JNIEnv *env, jobject self,
                                                  jbyteArray data, jboolean input_app)
{
    jsize n;
    unsigned char *bytes;
    char *answer = NULL;
    const char *err = NULL;
    size_t i;
    (void)self;

    if (data == NULL)
        return (*env)->NewStringUTF(env, ERR_NO_CERT);
    n = (*env)->GetArrayLength(env, data);
    bytes = malloc(n > 0 ? (size_t)n : 1);
    if (bytes == NULL)
        return (*env)->NewStringUTF(env, ERR_MEMORY);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)bytes);

    pthread_mutex_lock(&engine_lock);
    if (loaded_db == NULL) {
        err = ERR_NO_DB;
    } else {
        const struct sig *hit = NULL;
        for (i = 0; i < loaded_db->certs.count; i++) {
            const struct sig *s = &loaded_db->certs.items[i];
            if (s->kind == SIG_CERT_INPUT && !input_app)
                continue;
            if (contains(bytes, (size_t)n, s->bytes, s->len)) {
                hit = s;
                break;
            }
        }
        if (hit == NULL)
            answer = json_result(0, "Clean", "Clean");
        else if (hit->kind == SIG_CERT_WHITE)
            answer = json_result(0, "Clean", "White");
        else
            answer = json_result(1, hit->name, hit->name);
    }
    pthread_mutex_unlock(&engine_lock);
    free(bytes);

    if (err != NULL)
        return (*env)->NewStringUTF(env, err);
    return to_jstring(env, answer);
}

JNIEXPORT jint JNICALL
Java_com_fenremex_security_core_AvEngine_destroy(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    pthread_mutex_lock(&engine_lock);
    db_free(loaded_db);
    loaded_db = NULL;
    free(files_dir);
    files_dir = NULL;
    pthread_mutex_unlock(&engine_lock);
    return 0;
}
