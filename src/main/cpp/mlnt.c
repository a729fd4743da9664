/* mlnt: the native editor engine behind Editor.java. The document is the UTF-8 text that JNI hands
 * over; positions, lengths and styles count its bytes, and lines end at '\n'. */
#include <ctype.h>
#include <jni.h>
#include <regex.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define WHOLE_WORD 2
#define MATCH_CASE 4
#define REGEX 0x200000
#define J(type, name) JNIEXPORT type JNICALL Java_com_oblaZo_oblaZo_Editor_native##name
#define ARGS JNIEnv *v, jclass c, jlong h
#define E ((Ed *) (intptr_t) h)

/* One undo step: at pos, the dn bytes del were replaced by the in bytes ins. */
typedef struct { long pos, dn, in; char *del, *ins; } Step;

typedef struct {
    char *s, *kw[2];      /* the document, ending in a 0; the keyword sets */
    long n, steps, done;  /* length; steps recorded, the first done of them applied */
    Step *step;
    int ro, lexer;
} Ed;

/* Name, line comment, block comment. */
static const char *lexers[][4] = {{"null"}, {"python", "#"}, {"cpp", "//", "/*", "*/"}};
#define LEXERS ((int) (sizeof lexers / sizeof *lexers))

static char *cstr(JNIEnv *v, jstring s) {
    if (!s) return 0;
    const char *u = (*v)->GetStringUTFChars(v, s, 0);
    char *r = strdup(u);
    (*v)->ReleaseStringUTFChars(v, s, u);
    return r;
}

static int bad(Ed *e, long a, long b) { return a < 0 || b < a || b > e->n; }

static int word(char c) { return isalnum((unsigned char) c) || c == '_'; }

static void splice(Ed *e, long pos, long dn, const char *ins, long in) {
    char *t = malloc(e->n - dn + in + 1);
    memcpy(t, e->s, pos);
    memcpy(t + pos, ins, in);
    memcpy(t + pos + in, e->s + pos + dn, e->n - pos - dn + 1);
    free(e->s);
    e->s = t;
    e->n += in - dn;
}

static void drop(Ed *e, long keep) {
    for (; e->steps > keep; e->steps--) {
        free(e->step[e->steps - 1].del);
        free(e->step[e->steps - 1].ins);
    }
}

/* Makes an edit as one undo step, dropping those that could be redone; returns the new text's end. */
static long edit(Ed *e, long pos, long dn, const char *ins, long in) {
    drop(e, e->done);
    e->step = realloc(e->step, (e->steps + 1) * sizeof(Step));
    e->step[e->steps++] = (Step) {pos, dn, in, strndup(e->s + pos, dn), strndup(ins, in)};
    e->done = e->steps;
    splice(e, pos, dn, ins, in);
    return pos + in;
}

static jlong replace(JNIEnv *v, Ed *e, long a, long b, jstring text) {
    if (e->ro || bad(e, a, b)) return -1;
    char *t = cstr(v, text);
    long r = edit(e, a, b - a, t, strlen(t));
    free(t);
    return r;
}

/* 1 with a REGEX find compiled into re, 0 for a plain find, -1 when there is nothing to find. */
static int prepare(const char *f, int flags, regex_t *re) {
    if (!f || !*f) return -1;
    if (!(flags & REGEX)) return 0;
    return regcomp(re, f, REG_EXTENDED | REG_NEWLINE | (flags & MATCH_CASE ? 0 : REG_ICASE)) ? -1 : 1;
}

/* The start of the first match of f from p to end, its length in *len; -1 for none. */
static long match(Ed *e, long p, long end, const char *f, int flags, regex_t *re, long *len) {
    long n = strlen(f);
    for (; p < end; p++) {
        if (re) {
            regmatch_t m;
            char c = e->s[end];
            e->s[end] = 0;
            int miss = regexec(re, e->s + p, 1, &m, p && e->s[p - 1] != '\n' ? REG_NOTBOL : 0);
            e->s[end] = c;
            if (miss) return -1;
            p += m.rm_so;
            if (!(*len = m.rm_eo - m.rm_so)) continue;
        } else if (p + n > end || (flags & MATCH_CASE ? strncmp : strncasecmp)(e->s + p, f, n)) {
            continue;
        } else {
            *len = n;
        }
        if (!(flags & WHOLE_WORD) || !((p && word(e->s[p - 1])) || word(e->s[p + *len]))) return p;
    }
    return -1;
}

static long lines(Ed *e, long p) {
    long k = 0;
    for (long i = 0; i < p; i++) k += e->s[i] == '\n';
    return k;
}

static int keyword(const char *list, const char *w, long n) {
    for (const char *p = list; p && *p;) {
        long k = strcspn(p, " ");
        if (k == n && !memcmp(p, w, n)) return 1;
        p += k + (p[k] == ' ');
    }
    return 0;
}

static int starts(const char *s, const char *with) { return with && !strncmp(s, with, strlen(with)); }

/* Styles: 0 default, 1 comment, 2 number, 3 string, 4 and 5 a word of keyword set 0 and 1,
 * 6 operator. */
static void lex(Ed *e, char *st) {
    const char **l = lexers[e->lexer], *s = e->s;
    memset(st, 0, e->n);
    if (!e->lexer) return;
    for (long i = 0, j; i < e->n; i = j) {
        char c = s[i];
        int style = 0;
        j = i + 1;
        if (starts(s + i, l[1])) {
            style = 1;
            j = i + strcspn(s + i, "\n");
        } else if (starts(s + i, l[2])) {
            const char *close = strstr(s + i + strlen(l[2]), l[3]);
            style = 1;
            j = close ? close - s + strlen(l[3]) : e->n;
        } else if (c == '"' || c == '\'') {
            style = 3;
            for (; j < e->n && s[j] != c && s[j] != '\n'; j++) if (s[j] == '\\' && j + 1 < e->n) j++;
            if (s[j] == c) j++;
        } else if (isdigit((unsigned char) c)) {
            style = 2;
            while (word(s[j]) || s[j] == '.') j++;
        } else if (word(c)) {
            while (word(s[j])) j++;
            style = keyword(e->kw[0], s + i, j - i) ? 4 : keyword(e->kw[1], s + i, j - i) ? 5 : 0;
        } else if (ispunct((unsigned char) c)) {
            style = 6;
        }
        memset(st + i, style, j - i);
    }
}

J(jlong, New)(JNIEnv *v, jclass c) {
    Ed *e = calloc(1, sizeof(Ed));
    e->s = calloc(1, 1);
    return (intptr_t) e;
}

J(void, Release)(ARGS) {
    drop(E, 0);
    free(E->s);
    free(E->kw[0]);
    free(E->kw[1]);
    free(E->step);
    free(E);
}

J(void, SetText)(ARGS, jstring text) {
    if (E->ro) return;
    drop(E, E->done = 0);
    free(E->s);
    E->s = cstr(v, text);
    E->n = strlen(E->s);
}

J(jstring, GetText)(ARGS) { return (*v)->NewStringUTF(v, E->s); }

J(jstring, GetRange)(ARGS, jlong a, jlong b) {
    if (bad(E, a, b)) return (*v)->NewStringUTF(v, "");
    char *t = strndup(E->s + a, b - a);
    jstring r = (*v)->NewStringUTF(v, t);
    free(t);
    return r;
}

J(jlong, Insert)(ARGS, jlong p, jstring t) { return replace(v, E, p, p, t); }

J(jboolean, Delete)(ARGS, jlong a, jlong b) {
    return !E->ro && !bad(E, a, b) && a < b && edit(E, a, b - a, "", 0) >= 0;
}

J(jlong, Replace)(ARGS, jlong a, jlong b, jstring text) {
    return replace(v, E, a, b, text);
}

J(jint, ReplaceAll)(ARGS, jstring find, jstring replacement, jint flags) {
    if (E->ro) return 0;
    char *f = cstr(v, find), *r = cstr(v, replacement), *out = 0;
    regex_t re;
    int k = prepare(f, flags, &re), count = 0;
    long rn = strlen(r), on = 0, first = 0, last = 0, len;
    for (long p = 0; k >= 0 && (p = match(E, p, E->n, f, flags, k ? &re : 0, &len)) >= 0; p += len) {
        if (!count++) first = last = p;
        out = realloc(out, on + p - last + rn + 1);
        memcpy(out + on, E->s + last, p - last);
        memcpy(out + on + p - last, r, rn);
        on += p - last + rn;
        last = p + len;
    }
    if (count) edit(E, first, last - first, out, on);
    if (k > 0) regfree(&re);
    free(f);
    free(r);
    free(out);
    return count;
}

J(jlong, LineFromPosition)(ARGS, jlong p) {
    return lines(E, p < 0 ? 0 : p > E->n ? E->n : p);
}

J(jlong, Length)(ARGS) { return E->n; }

J(jlong, LineCount)(ARGS) { return lines(E, E->n) + 1; }

J(jlong, LineStart)(ARGS, jlong line) {
    if (line < 0) return -1;
    for (long i = 0; line && i < E->n; i++) if (E->s[i] == '\n' && !--line) return i + 1;
    return line ? -1 : 0;
}

J(jboolean, CanUndo)(ARGS) { return E->done > 0; }

J(jboolean, CanRedo)(ARGS) { return E->done < E->steps; }

/* Undo and redo return where the change began, -1 when there is none. */
J(jlong, Undo)(ARGS) {
    if (E->ro || !E->done) return -1;
    Step *t = &E->step[--E->done];
    splice(E, t->pos, t->in, t->del, t->dn);
    return t->pos;
}

J(jlong, Redo)(ARGS) {
    if (E->ro || E->done == E->steps) return -1;
    Step *t = &E->step[E->done++];
    splice(E, t->pos, t->dn, t->ins, t->in);
    return t->pos;
}

/* With handle 0, a closed editor's, these do nothing and answer false. */
J(void, SetReadOnly)(ARGS, jboolean ro) { if (h) E->ro = ro; }

J(jboolean, IsReadOnly)(ARGS) { return h && E->ro; }

J(jlong, Find)(ARGS, jlong a, jlong b, jstring find, jint flags) {
    char *f = cstr(v, find);
    regex_t re;
    int k = prepare(f, flags, &re);
    long len, r = k < 0 ? -1 : match(E, a < 0 ? 0 : a, b > E->n ? E->n : b, f, flags, k ? &re : 0, &len);
    if (k > 0) regfree(&re);
    free(f);
    return r;
}

J(jboolean, SetLexer)(ARGS, jstring name) {
    char *n = cstr(v, name);
    int i = LEXERS;
    while (i-- && strcmp(n, lexers[i][0]));
    free(n);
    if (i >= 0) E->lexer = i;
    return i >= 0;
}

J(void, SetKeywords)(ARGS, jint set, jstring words) {
    if (set < 0 || set > 1) return;
    free(E->kw[set]);
    E->kw[set] = cstr(v, words);
}

J(jbyteArray, Styles)(ARGS, jlong a, jlong b) {
    if (bad(E, a, b)) return (*v)->NewByteArray(v, 0);
    char *st = malloc(E->n + 1);
    lex(E, st);
    jbyteArray r = (*v)->NewByteArray(v, b - a);
    (*v)->SetByteArrayRegion(v, r, 0, b - a, (jbyte *) st + a);
    free(st);
    return r;
}

J(jint, LexerCount)(JNIEnv *v, jclass c) { return LEXERS; }

J(jstring, LexerName)(JNIEnv *v, jclass c, jint i) {
    return i < 0 || i >= LEXERS ? 0 : (*v)->NewStringUTF(v, lexers[i][0]);
}
