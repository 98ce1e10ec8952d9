/*
 * Stand-in written for this project: it replaces the native core alma_share, which is not
 * available. It covers pairing/sealing (AES-256-GCM), the family roster, the local memory
 * (word-overlap search) and a plain local-model stand-in (no model is run). It is built into
 * libalma_share.so, which the app loads through JNA (AlmaCore.kt):
 *
 *   gcc -shared -fPIC -O2 -o OUT/libalma_share.so stubs/alma_share/alma_share.c -lcrypto -lcjson
 *
 * Needs the Debian packages libssl-dev and libcjson-dev. Every returned string is malloc'd and is
 * released with almashare_string_free. Handles are not locked; callers serialise their use.
 */
#include <errno.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <cjson/cJSON.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define NONCE 12
#define TAG 16
#define KDF_SALT "alma_share stand-in pairing v1"
#define KDF_ITER 10000

/* ── Small helpers ───────────────────────────────────────────────────── */

static char *dupstr(const char *s) {
    size_t n = strlen(s) + 1;
    char *p = malloc(n);
    if (p) memcpy(p, s, n);
    return p;
}

static cJSON *get(const cJSON *o, const char *key) {
    return cJSON_GetObjectItemCaseSensitive(o, key);
}

/* The string value at key, or NULL when absent or not a string. */
static const char *jstr(const cJSON *o, const char *key) {
    const cJSON *v = get(o, key);
    return cJSON_IsString(v) ? v->valuestring : NULL;
}

/* Prints j (cJSON allocates with malloc) and deletes it. */
static char *print_free(cJSON *j) {
    char *s = j ? cJSON_PrintUnformatted(j) : NULL;
    cJSON_Delete(j);
    return s;
}

/* Replaces the item of arr with the same id, else appends (favourites and memory records). */
static void put_record(cJSON *arr, cJSON *rec) {
    const char *id = jstr(rec, "id");
    cJSON *old;
    int i = 0;
    cJSON_ArrayForEach(old, arr) {
        if (!strcmp(jstr(old, "id"), id)) break;
        i++;
    }
    if (old) cJSON_ReplaceItemInArray(arr, i, rec);
    else cJSON_AddItemToArray(arr, rec);
}

/* ── Base64: standard alphabet, padded, no line breaks ───────────────── */

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static char *b64_encode(const unsigned char *in, size_t n) {
    if (n > (size_t)INT_MAX / 4 * 3 - 3) return NULL;
    char *out = malloc(4 * ((n + 2) / 3) + 1);
    if (out) EVP_EncodeBlock((unsigned char *)out, in, (int)n);
    return out;
}

/* Decodes strict base64 into a malloc'd buffer; NULL for anything malformed. */
static unsigned char *b64_decode(const char *in, size_t *outlen) {
    size_t n = in ? strlen(in) : 0, pad = 0;
    if (!in || n % 4 || n > INT_MAX) return NULL;
    while (pad < 2 && pad < n && in[n - 1 - pad] == '=') pad++;
    if (strspn(in, B64) != n - pad) return NULL;
    unsigned char *out = malloc(n / 4 * 3 + 1);
    if (!out) return NULL;
    int got = EVP_DecodeBlock(out, (const unsigned char *)in, (int)n);
    if (got < 0) {
        free(out);
        return NULL;
    }
    *outlen = (size_t)got - pad;
    return out;
}

/* ── Pairing and sealing ─────────────────────────────────────────────── */

static int derive_key(const char *code, unsigned char key[32]) {
    return code && *code && strlen(code) < INT_MAX &&
           PKCS5_PBKDF2_HMAC(code, (int)strlen(code), (const unsigned char *)KDF_SALT,
                             sizeof KDF_SALT - 1, KDF_ITER, EVP_sha256(), 32, key) == 1;
}

char *almashare_version(void) {
    return dupstr("alma_share stand-in 0.1");
}

/* Eight symbols from a 32-letter alphabet without I, O, 0 and 1, shown as "ABCD-EFGH". */
char *almashare_pairing_new(void) {
    static const char ABC[] = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    _Static_assert(sizeof ABC == 33, "alphabet must have 32 symbols");
    unsigned char r[8];
    char *out = malloc(10);
    if (!out || RAND_bytes(r, sizeof r) != 1) {
        free(out);
        return NULL;
    }
    for (int i = 0, j = 0; i < 8; i++) {
        if (i == 4) out[j++] = '-';
        out[j++] = ABC[r[i] & 31];
    }
    out[9] = '\0';
    return out;
}

/* base64(nonce || ciphertext || tag) of the base64 plaintext, keyed by the pairing code. */
char *almashare_seal(const char *code, const char *plainB64) {
    unsigned char key[32], *buf = NULL;
    size_t n = 0;
    unsigned char *plain = b64_decode(plainB64, &n);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int len = 0;
    int ok = plain && ctx && derive_key(code, key) && (buf = malloc(NONCE + n + TAG)) &&
             RAND_bytes(buf, NONCE) == 1 &&
             EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, buf) == 1 &&
             EVP_EncryptUpdate(ctx, buf + NONCE, &len, plain, (int)n) == 1 &&
             EVP_EncryptFinal_ex(ctx, buf + NONCE + len, &len) == 1 &&
             EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG, buf + NONCE + n) == 1;
    char *out = ok ? b64_encode(buf, NONCE + n + TAG) : NULL;
    OPENSSL_cleanse(key, sizeof key);
    EVP_CIPHER_CTX_free(ctx);
    free(plain);
    free(buf);
    return out;
}

/* Opens a sealed envelope back into base64 plaintext; NULL for a wrong code or altered data. */
char *almashare_open(const char *code, const char *cipherB64) {
    unsigned char key[32], *plain = NULL;
    size_t n = 0;
    unsigned char *in = b64_decode(cipherB64, &n);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int len = 0;
    int ok = in && n >= NONCE + TAG && ctx && derive_key(code, key) &&
             (plain = malloc(n - NONCE - TAG + 1)) &&
             EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, in) == 1 &&
             EVP_DecryptUpdate(ctx, plain, &len, in + NONCE, (int)(n - NONCE - TAG)) == 1 &&
             EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG, in + n - TAG) == 1 &&
             EVP_DecryptFinal_ex(ctx, plain + len, &len) == 1;
    char *out = ok ? b64_encode(plain, n - NONCE - TAG) : NULL;
    OPENSSL_cleanse(key, sizeof key);
    EVP_CIPHER_CTX_free(ctx);
    free(in);
    free(plain);
    return out;
}

void almashare_string_free(void *p) {
    free(p);
}

/* ── Roster: the handle is the snapshot object itself ────────────────── */

void *almashare_roster_new(void) {
    cJSON *r = cJSON_CreateObject();
    if (r && !(cJSON_AddFalseToObject(r, "control_active") && cJSON_AddNullToObject(r, "sos") &&
               cJSON_AddArrayToObject(r, "favorites") && cJSON_AddNumberToObject(r, "last_seq", 0))) {
        cJSON_Delete(r);
        r = NULL;
    }
    return r;
}

void almashare_roster_free(void *roster) {
    cJSON_Delete(roster);
}

char *almashare_roster_snapshot(void *roster) {
    return roster ? cJSON_PrintUnformatted(roster) : NULL;
}

static char *roster_reply(const cJSON *r, const char *status) {
    cJSON *o = cJSON_CreateObject();
    cJSON_AddStringToObject(o, "status", status);
    cJSON_AddItemToObject(o, "snapshot", cJSON_Duplicate(r, 1));
    return print_free(o);
}

static void set_active(cJSON *r, int on) {
    cJSON_ReplaceItemInObjectCaseSensitive(r, "control_active", cJSON_CreateBool(on));
}

/* Replaces the favourite with the same id, else appends; sos follows the roster's sos phone. */
static const char *add_favorite(cJSON *r, const cJSON *cmd) {
    const char *id = jstr(cmd, "id"), *phone = jstr(cmd, "phone");
    const char *blob = jstr(cmd, "photo_blob"), *sos = jstr(r, "sos");
    cJSON *favs = get(r, "favorites"), *f = cJSON_CreateObject();
    if (!f) return "error";
    cJSON_AddStringToObject(f, "id", id);
    cJSON_AddStringToObject(f, "name", jstr(cmd, "name"));
    cJSON_AddStringToObject(f, "phone", phone);
    if (blob) cJSON_AddStringToObject(f, "photo_blob", blob);
    cJSON_AddBoolToObject(f, "sos", sos && !strcmp(sos, phone));
    put_record(favs, f);
    return "ok";
}

/* Marks the favourite(s) with this phone as SOS and clears the others. */
static const char *set_sos(cJSON *r, const char *phone) {
    cJSON *favs = get(r, "favorites"), *f;
    int found = 0;
    cJSON_ArrayForEach(f, favs) found |= !strcmp(jstr(f, "phone"), phone);
    if (!found) return "not_found";
    cJSON_ArrayForEach(f, favs) {
        cJSON_ReplaceItemInObjectCaseSensitive(f, "sos", cJSON_CreateBool(!strcmp(jstr(f, "phone"), phone)));
    }
    cJSON_ReplaceItemInObjectCaseSensitive(r, "sos", cJSON_CreateString(phone));
    return "ok";
}

static const char *roster_apply(cJSON *r, const cJSON *env) {
    const char *type = jstr(env, "type");
    const cJSON *seq = get(env, "seq"), *cmd = get(env, "command");
    const char *ctype = jstr(cmd, "type"), *phone = jstr(cmd, "phone");
    int add = ctype && !strcmp(ctype, "add_favorite"), sos = ctype && !strcmp(ctype, "set_sos");
    if (!type || strcmp(type, "control") || !cJSON_IsNumber(seq) || !cJSON_IsObject(cmd) ||
        (add && !(jstr(cmd, "id") && jstr(cmd, "name") && phone)) || (sos && !phone))
        return "invalid";
    cJSON *last = get(r, "last_seq");
    if (seq->valuedouble <= last->valuedouble) return "stale";
    cJSON_SetNumberValue(last, seq->valuedouble);
    if (ctype && !strcmp(ctype, "control_begin")) {
        set_active(r, 1);
        return "ok";
    }
    if (ctype && !strcmp(ctype, "control_end")) {
        set_active(r, 0);
        return "ok";
    }
    if (!add && !sos) return "unknown";
    if (!cJSON_IsTrue(get(r, "control_active"))) return "no_session";
    return add ? add_favorite(r, cmd) : set_sos(r, phone);
}

char *almashare_roster_apply_json(void *roster, const char *cmdJson) {
    if (!roster) return NULL;
    cJSON *env = cJSON_Parse(cmdJson);
    const char *status = roster_apply(roster, env);
    cJSON_Delete(env);
    return roster_reply(roster, status);
}

char *almashare_roster_end_session(void *roster) {
    if (!roster) return NULL;
    set_active(roster, 0);
    return roster_reply(roster, "ended");
}

/* ── Words: runs of ASCII letters/digits and bytes >= 0x80 (UTF-8 stays whole) ── */

static int wordch(char ch) {
    unsigned char c = (unsigned char)ch;
    return c >= 0x80 || (c >= '0' && c <= '9') || ((c | 32) >= 'a' && (c | 32) <= 'z');
}

static int has_word(char **w, size_t n, const char *x) {
    for (size_t i = 0; i < n; i++)
        if (!strcmp(w[i], x)) return 1;
    return 0;
}

static void free_words(char **w, size_t n) {
    for (size_t i = 0; i < n; i++) free(w[i]);
    free(w);
}

/* Splits s into distinct ASCII-lower-cased words; returns the count and the words in *out. */
static size_t split_words(const char *s, char ***out) {
    char **w = NULL, **t;
    size_t n = 0, cap = 0;
    while (s && *s) {
        if (!wordch(*s)) {
            s++;
            continue;
        }
        size_t len = 0;
        while (wordch(s[len])) len++;
        char *x = malloc(len + 1);
        if (!x) break;
        for (size_t i = 0; i < len; i++) x[i] = (s[i] >= 'A' && s[i] <= 'Z') ? s[i] + 32 : s[i];
        x[len] = '\0';
        s += len;
        if (has_word(w, n, x)) {
            free(x);
            continue;
        }
        if (n == cap) {
            if (!(t = realloc(w, (cap = cap ? cap * 2 : 8) * sizeof *w))) {
                free(x);
                break;
            }
            w = t;
        }
        w[n++] = x;
    }
    *out = w;
    return n;
}

/* ── Memory: the handle is the JSON array of records ─────────────────── */

static char *mem_ok(const cJSON *mem) {
    cJSON *o = cJSON_CreateObject();
    cJSON_AddTrueToObject(o, "ok");
    cJSON_AddNumberToObject(o, "count", cJSON_GetArraySize(mem));
    return print_free(o);
}

static char *mem_fail(const char *error) {
    cJSON *o = cJSON_CreateObject();
    cJSON_AddFalseToObject(o, "ok");
    cJSON_AddStringToObject(o, "error", error);
    return print_free(o);
}

/* A normalised copy {id, kind, text, meta} of a record, or NULL if id or text is missing. */
static cJSON *make_record(const cJSON *in) {
    const char *id = jstr(in, "id"), *kind = jstr(in, "kind"), *text = jstr(in, "text");
    const cJSON *meta = get(in, "meta");
    cJSON *rec = id && text ? cJSON_CreateObject() : NULL;
    if (!rec) return NULL;
    cJSON_AddStringToObject(rec, "id", id);
    cJSON_AddStringToObject(rec, "kind", kind ? kind : "");
    cJSON_AddStringToObject(rec, "text", text);
    cJSON_AddItemToObject(rec, "meta", cJSON_IsObject(meta) ? cJSON_Duplicate(meta, 1) : cJSON_CreateObject());
    return rec;
}

void *almashare_memory_new(void) {
    return cJSON_CreateArray();
}

void almashare_memory_free(void *mem) {
    cJSON_Delete(mem);
}

char *almashare_memory_add(void *mem, const char *recordJson) {
    if (!mem) return NULL;
    cJSON *in = cJSON_Parse(recordJson), *rec = make_record(in);
    cJSON_Delete(in);
    if (!rec) return mem_fail("bad record: needs string id and text");
    put_record(mem, rec);
    return mem_ok(mem);
}

typedef struct {
    double score;
    int order;
    const cJSON *rec;
} Hit;

static int by_score(const void *a, const void *b) {
    const Hit *x = a, *y = b;
    if (x->score != y->score) return x->score < y->score ? 1 : -1;
    return x->order - y->order;
}

/* Score = distinct query words found in the text / distinct query words. */
char *almashare_memory_query(void *mem, const char *queryJson) {
    if (!mem) return NULL;
    cJSON *in = cJSON_Parse(queryJson), *store = mem, *out, *rec;
    const char *q = jstr(in, "q");
    const cJSON *kj = get(in, "k");
    int k = cJSON_IsNumber(kj) ? kj->valueint : 3, bad = !q;
    char **qw = NULL;
    size_t qn = q ? split_words(q, &qw) : 0;
    cJSON_Delete(in);
    if (bad) return mem_fail("bad query: needs string q");
    Hit *hits = malloc((cJSON_GetArraySize(store) + 1) * sizeof *hits);
    int nh = 0, order = 0;
    out = cJSON_CreateArray();
    cJSON_ArrayForEach(rec, store) {
        if (!hits) break;
        char **tw;
        size_t tn = split_words(jstr(rec, "text"), &tw), shared = 0;
        for (size_t i = 0; i < qn; i++) shared += has_word(tw, tn, qw[i]);
        free_words(tw, tn);
        if (shared) hits[nh++] = (Hit){(double)shared / qn, order, rec};
        order++;
    }
    if (hits) qsort(hits, nh, sizeof *hits, by_score);
    for (int i = 0; i < nh && i < k; i++) {
        cJSON *h = cJSON_Duplicate(hits[i].rec, 1);
        cJSON_AddNumberToObject(h, "score", hits[i].score);
        cJSON_AddItemToArray(out, h);
    }
    free(hits);
    free_words(qw, qn);
    return print_free(out);
}

static char *read_all(FILE *f) {
    size_t n = 0, cap = 0, got;
    char *buf = NULL, *t;
    do {
        if (cap - n < 4096) {
            if (!(t = realloc(buf, cap = cap * 2 + 65536))) {
                free(buf);
                return NULL;
            }
            buf = t;
        }
        got = fread(buf + n, 1, cap - n - 1, f);
        n += got;
    } while (got);
    if (ferror(f)) {
        free(buf);
        return NULL;
    }
    buf[n] = '\0';
    return buf;
}

/* Replaces the store with the file's records; a missing file is an empty store. */
char *almashare_memory_load(void *mem, const char *path) {
    if (!mem) return NULL;
    if (!path) return mem_fail("no path");
    cJSON *fresh = cJSON_CreateArray(), *item, *rec;
    FILE *f = fopen(path, "rb");
    if (!f && errno != ENOENT) {
        cJSON_Delete(fresh);
        return mem_fail(strerror(errno));
    }
    char *text = f ? read_all(f) : NULL;
    cJSON *arr = text ? cJSON_Parse(text) : NULL;
    int ok = fresh && (!f || cJSON_IsArray(arr));
    if (ok) {
        cJSON_ArrayForEach(item, arr) {
            if (!(rec = make_record(item))) {
                ok = 0;
                break;
            }
            put_record(fresh, rec);
        }
    }
    if (f) fclose(f);
    free(text);
    cJSON_Delete(arr);
    if (!ok) {
        cJSON_Delete(fresh);
        return mem_fail("bad store file");
    }
    cJSON *swap = ((cJSON *)mem)->child; /* move the new records into the handle */
    ((cJSON *)mem)->child = fresh->child;
    fresh->child = swap;
    cJSON_Delete(fresh);
    return mem_ok(mem);
}

/* Writes the store as a JSON array, through a temporary file renamed into place. */
char *almashare_memory_save(void *mem, const char *path) {
    if (!mem) return NULL;
    if (!path) return mem_fail("no path");
    char *text = cJSON_PrintUnformatted(mem), *tmp = malloc(strlen(path) + 5);
    FILE *f = NULL;
    if (tmp) sprintf(tmp, "%s.tmp", path);
    int ok = text && tmp && (f = fopen(tmp, "wb")) && fputs(text, f) >= 0;
    if (f && fclose(f)) ok = 0;
    if (ok && rename(tmp, path)) ok = 0;
    char *res = ok ? mem_ok(mem) : mem_fail(text && tmp ? strerror(errno) : "out of memory");
    if (!ok && f) remove(tmp);
    free(text);
    free(tmp);
    return res;
}

char *almashare_memory_set_embedder(void *mem, const char *path) {
    (void)path;
    if (!mem) return NULL;
    return dupstr("{\"ok\":true,\"embedder\":\"none\",\"note\":\"stand-in uses word overlap, no model\"}");
}

/* ── Local model stand-in: no model is run ───────────────────────────── */

typedef struct {
    char *system; /* the last chat_reset system text */
} Llm;

void *almashare_llm_new(const char *modelPath, const char *tokenizerPath, const char *family) {
    (void)tokenizerPath;
    (void)family;
    FILE *f = modelPath ? fopen(modelPath, "rb") : NULL;
    if (!f) return NULL;
    fclose(f);
    return calloc(1, sizeof(Llm));
}

/* "Entiendo. Me hablas de <longest word>." — length counted in UTF-8 characters. */
static char *llm_reply(const char *text) {
    const char *best = NULL;
    size_t blen = 0, bchars = 0;
    for (const char *s = text; s && *s;) {
        if (!wordch(*s)) {
            s++;
            continue;
        }
        size_t len = 0, chars = 0;
        for (; wordch(s[len]); len++) chars += ((unsigned char)s[len] & 0xC0) != 0x80;
        if (chars > bchars) {
            best = s;
            blen = len;
            bchars = chars;
        }
        s += len;
    }
    if (!best || blen > INT_MAX) return dupstr("Entiendo.");
    char *out = malloc(blen + 32);
    if (out) sprintf(out, "Entiendo. Me hablas de %.*s.", (int)blen, best);
    return out;
}

char *almashare_llm_generate(void *engine, const char *prompt) {
    return engine ? llm_reply(prompt) : NULL;
}

char *almashare_llm_chat_reset(void *engine, const char *system) {
    if (!engine) return NULL;
    Llm *e = engine;
    free(e->system);
    e->system = dupstr(system ? system : "");
    return dupstr("{\"ok\":true}");
}

char *almashare_llm_chat_say(void *engine, const char *userText) {
    return engine ? llm_reply(userText) : NULL;
}

void almashare_llm_free(void *engine) {
    if (!engine) return;
    free(((Llm *)engine)->system);
    free(engine);
}
