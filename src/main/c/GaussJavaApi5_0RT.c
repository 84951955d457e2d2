/*
 * GaussJavaApi5_0RT: the JNI library behind com.calbevex.gaussApi5_0. It implements the native
 * methods of Gauss and GaussWorkspace: the workspace handle table, the engine's settings, turning
 * Java values (GaussMatrix, String, GaussStringArray) into engine values and back, and the calls
 * back into GaussWorkspace for the engine's output, error messages and keyboard requests.
 */
#include <limits.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "com_calbevex_gaussApi5_0_Gauss.h"
#include "com_calbevex_gaussApi5_0_GaussWorkspace.h"
#include "gauss.h"

/* Must equal Gauss.VERSION of the classes that this library is built for. */
#define JNI_LIBRARY_VERSION "1.0.10"

#define GAUSS(name) Java_com_calbevex_gaussApi5_10_Gauss_JNI_1##name
#define WS(name) Java_com_calbevex_gaussApi5_10_GaussWorkspace_JNI_1##name
#define PKG "com/calbevex/gaussApi5_0/"

/* The workspace handle table: a handle is an index into it. */
typedef struct Slot {
    int used;
    GEWorkspace *ws;
} Slot;

static Slot *slots;
static int nslots;

/* ---------------------------------------------------------------- helpers */

/* A NUL-terminated copy of a byte[], which may already end in a NUL; NULL for null. */
static char *cstr(JNIEnv *env, jbyteArray a)
{
    jsize n;
    char *s;
    if (!a)
        return NULL;
    n = (*env)->GetArrayLength(env, a);
    s = malloc((size_t)n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)s);
    s[n] = 0;
    return s;
}

static jbyteArray jbytes(JNIEnv *env, const char *s)
{
    jsize n;
    jbyteArray a;
    if (!s)
        return NULL;
    n = (jsize)strlen(s);
    a = (*env)->NewByteArray(env, n);
    if (a)
        (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
    return a;
}

/* Throws GaussException(byte[] message, int errorCode), the message in the default charset. */
static void throw_gauss(JNIEnv *env, const char *msg, int code)
{
    jclass cls = (*env)->FindClass(env, PKG "GaussException");
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "([BI)V") : NULL;
    jbyteArray b = ctor ? jbytes(env, msg) : NULL;
    jobject e = b ? (*env)->NewObject(env, cls, ctor, b, (jint)code) : NULL;
    if (e)
        (*env)->Throw(env, (jthrowable)e);
}

static Slot *slot_for(JNIEnv *env, jint h)
{
    if (h < 0 || h >= nslots || !slots[h].used) {
        throw_gauss(env, "Invalid workspace handle", INT_MIN);
        return NULL;
    }
    return &slots[h];
}

static GEWorkspace *ws_for(JNIEnv *env, jint h)
{
    Slot *s = slot_for(env, h);
    if (s && !s->ws) {
        throw_gauss(env, "No workspace for this handle", INT_MIN);
        return NULL;
    }
    return s ? s->ws : NULL;
}

/* ---------------------------------------------------------------- values, Java to engine and back */

/* The int (or boolean) a no-argument method of o answers; -1 with an exception pending. */
static int int_method(JNIEnv *env, jclass cls, jobject o, const char *name, const char *sig)
{
    jmethodID m;
    int v;
    if ((*env)->ExceptionCheck(env) || !(m = (*env)->GetMethodID(env, cls, name, sig)))
        return -1;
    v = sig[2] == 'Z' ? (*env)->CallBooleanMethod(env, o, m) : (*env)->CallIntMethod(env, o, m);
    return (*env)->ExceptionCheck(env) ? -1 : v;
}

static jobject object_method(JNIEnv *env, jclass cls, jobject o, const char *name, const char *sig)
{
    jmethodID m;
    jobject v;
    if ((*env)->ExceptionCheck(env) || !(m = (*env)->GetMethodID(env, cls, name, sig)))
        return NULL;
    v = (*env)->CallObjectMethod(env, o, m);
    return (*env)->ExceptionCheck(env) ? NULL : v;
}

static GEValue *matrix_from_java(JNIEnv *env, jclass cls, jobject m)
{
    int rows = int_method(env, cls, m, "getRows", "()I");
    int cols = int_method(env, cls, m, "getCols", "()I");
    int cx = int_method(env, cls, m, "isComplex", "()Z");
    jfieldID f = (*env)->ExceptionCheck(env) ? NULL : (*env)->GetFieldID(env, cls, "gaussNativeBytes", "[B");
    jbyteArray b = f ? (*env)->GetObjectField(env, m, f) : NULL;
    jsize n = (jsize)((size_t)rows * cols * sizeof(double));
    GEValue *v;
    if (!b)
        return NULL;
    v = ge_matrix_new(rows, cols, cx);
    (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)v->re);
    if (cx && !(*env)->ExceptionCheck(env))
        (*env)->GetByteArrayRegion(env, b, n, n, (jbyte *)v->im);
    if ((*env)->ExceptionCheck(env)) {
        ge_value_free(v);
        return NULL;
    }
    return v;
}

static GEValue *strarray_from_java(JNIEnv *env, jclass cls, jobject a)
{
    int rows = int_method(env, cls, a, "getRows", "()I");
    int cols = int_method(env, cls, a, "getCols", "()I");
    jbyteArray b = object_method(env, cls, a, "getGaussNativeBytes", "()[B");
    jintArray o = object_method(env, cls, a, "getOffsets", "()[I");
    jintArray l = object_method(env, cls, a, "getLengths", "()[I");
    GEValue *v;
    char *bytes;
    jint *offs, *lens;
    jsize nb, i, n = rows * cols;
    if (!b || !o || !l)
        return NULL;
    bytes = cstr(env, b);
    nb = (*env)->GetArrayLength(env, b);
    offs = (*env)->GetIntArrayElements(env, o, NULL);
    lens = (*env)->GetIntArrayElements(env, l, NULL);
    v = ge_strarray_new(rows, cols);
    for (i = 0; i < n; i++) {
        /* Each element's length counts its terminating NUL. */
        jint off = offs[i] < 0 || offs[i] > nb ? nb : offs[i];
        jint len = lens[i] < 1 ? 0 : lens[i] - 1;
        v->strs[i] = strndup(bytes + off, len > nb - off ? nb - off : len);
    }
    (*env)->ReleaseIntArrayElements(env, o, offs, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, l, lens, JNI_ABORT);
    free(bytes);
    return v;
}

/* A GaussMatrix, String or GaussStringArray as an engine value; NULL for anything else. */
static GEValue *from_java(JNIEnv *env, jobject o)
{
    jclass m = (*env)->FindClass(env, PKG "GaussMatrix");
    jclass a = (*env)->FindClass(env, PKG "GaussStringArray");
    jclass s = (*env)->FindClass(env, "java/lang/String");
    jbyteArray b;
    GEValue *v = NULL;
    char *text;
    if (!m || !a || !s || !o)
        return NULL;
    if ((*env)->IsInstanceOf(env, o, m))
        return matrix_from_java(env, m, o);
    if ((*env)->IsInstanceOf(env, o, a))
        return strarray_from_java(env, a, o);
    if ((*env)->IsInstanceOf(env, o, s)) {
        b = object_method(env, s, o, "getBytes", "()[B");
        if ((text = cstr(env, b)))
            v = ge_string_new(text, (size_t)(*env)->GetArrayLength(env, b));
        free(text);
    }
    return v;
}

/* A new GaussMatrix, String or GaussStringArray for an engine value, which is freed. */
static jobject to_java(JNIEnv *env, GEValue *v)
{
    jobject r = NULL;
    jclass cls;
    jbyteArray b;
    jsize i, n = v->rows * v->cols, total = 0;
    if (v->type == GE_MATRIX) {
        jsize bytes = (jsize)(n * sizeof(double));
        cls = (*env)->FindClass(env, PKG "GaussMatrix");
        b = (*env)->NewByteArray(env, v->complex ? 2 * bytes : bytes);
        if (cls && b) {
            (*env)->SetByteArrayRegion(env, b, 0, bytes, (const jbyte *)v->re);
            if (v->complex)
                (*env)->SetByteArrayRegion(env, b, bytes, bytes, (const jbyte *)v->im);
            r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(II[BZ)V"),
                                  v->rows, v->cols, b, (jboolean)(v->complex != 0));
        }
    } else if (v->type == GE_STRING) {
        cls = (*env)->FindClass(env, "java/lang/String");
        b = jbytes(env, v->str);
        if (cls && b)
            r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "([B)V"), b);
    } else {
        jintArray offs = (*env)->NewIntArray(env, n), lens = (*env)->NewIntArray(env, n);
        jint *o = calloc((size_t)n + 1, sizeof(jint)), *l = calloc((size_t)n + 1, sizeof(jint));
        char *bytes;
        for (i = 0; i < n; i++) {
            o[i] = total;
            l[i] = (jint)strlen(v->strs[i]) + 1;
            total += l[i];
        }
        bytes = malloc((size_t)total + 1);
        for (i = 0; i < n; i++)
            memcpy(bytes + o[i], v->strs[i], (size_t)l[i]);
        cls = (*env)->FindClass(env, PKG "GaussStringArray");
        b = (*env)->NewByteArray(env, total);
        if (cls && b && offs && lens) {
            (*env)->SetByteArrayRegion(env, b, 0, total, (const jbyte *)bytes);
            (*env)->SetIntArrayRegion(env, offs, 0, n, o);
            (*env)->SetIntArrayRegion(env, lens, 0, n, l);
            r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(II[I[I[B)V"),
                                  v->rows, v->cols, offs, lens, b);
        }
        free(o);
        free(l);
        free(bytes);
    }
    ge_value_free(v);
    return r;
}

/* An Object[] of the values, which are freed with their array. */
static jobjectArray to_java_array(JNIEnv *env, GEValue **vals, int n)
{
    jclass cls = (*env)->ExceptionCheck(env) ? NULL : (*env)->FindClass(env, "java/lang/Object");
    jobjectArray r = cls ? (*env)->NewObjectArray(env, n, cls, NULL) : NULL;
    int i;
    for (i = 0; i < n; i++) {
        if (!r || (*env)->ExceptionCheck(env))
            ge_value_free(vals[i]);
        else
            (*env)->SetObjectArrayElement(env, r, i, to_java(env, vals[i]));
    }
    free(vals);
    return r;
}

/* ---------------------------------------------------------------- calls back into GaussWorkspace */

typedef struct Call {
    JNIEnv *env;
    jclass cls;     /* GaussWorkspace */
    GEIO io;
} Call;

static void call_bytes(Call *k, const char *method, const char *text)
{
    JNIEnv *env = k->env;
    jmethodID m;
    jbyteArray b;
    if ((*env)->ExceptionCheck(env))
        return;
    m = (*env)->GetStaticMethodID(env, k->cls, method, "([B)V");
    b = jbytes(env, text);
    if (m && b)
        (*env)->CallStaticVoidMethod(env, k->cls, m, b);
    (*env)->DeleteLocalRef(env, b);
}

static void cb_output(void *ctx, const char *text)
{
    call_bytes(ctx, "outputGaussBytes", text);
}

static void cb_error(void *ctx, const char *line)
{
    call_bytes(ctx, "outputErrorGaussBytes", line);
}

/* cons: asks getBytes(max); the answer ends at its first NUL byte or its end. */
static void cb_cons(void *ctx, char *buf, int max)
{
    Call *k = ctx;
    JNIEnv *env = k->env;
    jmethodID m;
    jbyteArray b = NULL;
    jsize n;
    buf[0] = 0;
    if ((*env)->ExceptionCheck(env))
        return;
    if ((m = (*env)->GetStaticMethodID(env, k->cls, "getBytes", "(I)[B")))
        b = (*env)->CallStaticObjectMethod(env, k->cls, m, (jint)max);
    if (!b || (*env)->ExceptionCheck(env))
        return;
    n = (*env)->GetArrayLength(env, b);
    n = n > max ? max : n;
    (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)buf);
    buf[n] = 0;
    (*env)->DeleteLocalRef(env, b);
}

static int cb_key(void *ctx, int which)
{
    static const char *names[] = { "key", "keyw", "keyav" };
    Call *k = ctx;
    JNIEnv *env = k->env;
    jmethodID m;
    if ((*env)->ExceptionCheck(env))
        return 0;
    m = (*env)->GetStaticMethodID(env, k->cls, names[which], "()I");
    return m ? (*env)->CallStaticIntMethod(env, k->cls, m) : 0;
}

/* Sets up the callbacks of a workspace call; NULL (with an exception thrown) for a bad handle. */
static GEWorkspace *begin(JNIEnv *env, jint h, Call *k)
{
    k->env = env;
    k->cls = (*env)->FindClass(env, PKG "GaussWorkspace");
    k->io.ctx = k;
    k->io.output = cb_output;
    k->io.error = cb_error;
    k->io.cons = cb_cons;
    k->io.key = cb_key;
    return k->cls ? ws_for(env, h) : NULL;
}

/* A call in which the engine reported an error fails with the engine's error code. */
static void finish(JNIEnv *env, int rc)
{
    if (rc && !(*env)->ExceptionCheck(env))
        throw_gauss(env, "The GAUSS engine reported an error", rc);
}

/* ---------------------------------------------------------------- Gauss natives */

JNIEXPORT jboolean JNICALL GAUSS(GetByteOrder)(JNIEnv *env, jclass cls)
{
    uint16_t one = 1;
    return *(uint8_t *)&one == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL GAUSS(Initialize)(JNIEnv *env, jclass cls, jint max)
{
    char err[256];
    if (ge_start(err)) {
        throw_gauss(env, err, INT_MIN);
        return;
    }
    free(slots);
    slots = calloc(max > 0 ? (size_t)max : 1, sizeof *slots);
    nslots = max > 0 ? max : 0;
}

JNIEXPORT void JNICALL GAUSS(Shutdown)(JNIEnv *env, jclass cls)
{
    int i;
    for (i = 0; i < nslots; i++)
        ge_ws_free(slots[i].ws);
    free(slots);
    slots = NULL;
    nslots = 0;
}

JNIEXPORT jbyteArray JNICALL GAUSS(GetJNIVersion)(JNIEnv *env, jclass cls)
{
    return jbytes(env, JNI_LIBRARY_VERSION);
}

JNIEXPORT void JNICALL GAUSS(SetSystemErrOutput)(JNIEnv *env, jclass cls, jboolean on)
{
    ge_set_syserr(on == JNI_TRUE);
}

JNIEXPORT void JNICALL GAUSS(SetLogFile)(JNIEnv *env, jclass cls, jbyteArray name, jbyteArray mode)
{
    char *n = cstr(env, name), *m = cstr(env, mode);
    ge_set_log(n, m);
    free(n);
    free(m);
}

JNIEXPORT void JNICALL GAUSS(SetHome)(JNIEnv *env, jclass cls, jbyteArray dir)
{
    char *d = cstr(env, dir);
    ge_set_home(d);
    free(d);
}

JNIEXPORT void JNICALL GAUSS(SetHomeVar)(JNIEnv *env, jclass cls, jbyteArray name)
{
    char *n = cstr(env, name);
    ge_set_homevar(n);
    free(n);
}

JNIEXPORT jbyteArray JNICALL GAUSS(GetLogFile)(JNIEnv *env, jclass cls)
{
    return jbytes(env, ge_get_log());
}

JNIEXPORT jbyteArray JNICALL GAUSS(GetHome)(JNIEnv *env, jclass cls)
{
    return jbytes(env, ge_get_home());
}

JNIEXPORT jbyteArray JNICALL GAUSS(GetHomeVar)(JNIEnv *env, jclass cls)
{
    return jbytes(env, ge_get_homevar());
}

JNIEXPORT void JNICALL GAUSS(FreeWorkspace)(JNIEnv *env, jclass cls, jint h)
{
    Slot *s = slot_for(env, h);
    if (s) {
        ge_ws_free(s->ws);
        s->ws = NULL;
    }
}

/* A handle released with its workspace still in place frees that workspace too. */
JNIEXPORT void JNICALL GAUSS(ReleaseWorkspaceHandle)(JNIEnv *env, jclass cls, jint h)
{
    GAUSS(FreeWorkspace)(env, cls, h);
    if (!(*env)->ExceptionCheck(env))
        slots[h].used = 0;
}

JNIEXPORT jint JNICALL GAUSS(GetFreeWorkspaceHandle)(JNIEnv *env, jclass cls)
{
    int i;
    for (i = 0; i < nslots; i++) {
        if (!slots[i].used) {
            slots[i].used = 1;
            return i;
        }
    }
    throw_gauss(env, "No free workspace handle: the maximum number of workspaces is in use", INT_MIN);
    return -1;
}

JNIEXPORT void JNICALL GAUSS(CreateWorkspace)(JNIEnv *env, jclass cls, jbyteArray name, jint h)
{
    Slot *s = slot_for(env, h);
    char *n = cstr(env, name);
    if (s)
        s->ws = ge_ws_new(n);
    free(n);
}

JNIEXPORT void JNICALL GAUSS(LoadWorkspace)(JNIEnv *env, jclass cls, jbyteArray name,
                                            jbyteArray file, jint h)
{
    Slot *s = slot_for(env, h);
    char err[1280], *f = cstr(env, file);
    GEWorkspace *ws = s && f ? ge_ws_load(f, err) : NULL;
    if (s && f && !ws)
        throw_gauss(env, err, INT_MIN);
    if (ws)
        s->ws = ws;
    free(f);
}

JNIEXPORT jint JNICALL GAUSS(TranslateDataLoop)(JNIEnv *env, jclass cls, jbyteArray src,
                                                jbyteArray dst)
{
    char err[1280], *s = cstr(env, src), *d = cstr(env, dst);
    int n = ge_translate(s, d, err);
    if (n < 0)
        throw_gauss(env, err, INT_MIN);
    free(s);
    free(d);
    return n;
}

/* ---------------------------------------------------------------- GaussWorkspace natives */

/* The natives that run program text or files differ only in the engine call. */
enum { RUN, RUN_FILE, SAVE, SAVE_FILE, LOAD_RUN, SAVE_WS };

static void program(JNIEnv *env, jint h, int what, jbyteArray a, jbyteArray b)
{
    Call k;
    GEWorkspace *ws = begin(env, h, &k);
    char *x = cstr(env, a), *y = cstr(env, b);
    int rc = 0;
    if (ws && x) {
        switch (what) {
        case RUN: rc = ge_run(ws, x, &k.io); break;
        case RUN_FILE: rc = ge_run_file(ws, x, &k.io); break;
        case SAVE: rc = ge_save(ws, x, y, &k.io); break;
        case SAVE_FILE: rc = ge_save_file(ws, x, y, &k.io); break;
        case LOAD_RUN: rc = ge_load_run(ws, x, &k.io); break;
        default: rc = ge_save_ws(ws, x, &k.io);
        }
    }
    finish(env, rc);
    free(x);
    free(y);
}

JNIEXPORT void JNICALL WS(CompileExecuteProgram)(JNIEnv *env, jobject self, jint h,
        jbyteArray prog, jboolean echo, jboolean trace, jboolean isProgram)
{
    program(env, h, RUN, prog, NULL);
}

JNIEXPORT void JNICALL WS(CompileExecuteProgramFile)(JNIEnv *env, jobject self, jint h,
        jbyteArray file, jboolean echo, jboolean trace)
{
    program(env, h, RUN_FILE, file, NULL);
}

JNIEXPORT void JNICALL WS(CompileSaveProgram)(JNIEnv *env, jobject self, jint h, jbyteArray prog,
        jboolean echo, jboolean trace, jboolean isProgram, jbyteArray out)
{
    program(env, h, SAVE, prog, out);
}

JNIEXPORT void JNICALL WS(CompileSaveProgramFile)(JNIEnv *env, jobject self, jint h,
        jbyteArray file, jboolean echo, jboolean trace, jbyteArray out)
{
    program(env, h, SAVE_FILE, file, out);
}

JNIEXPORT void JNICALL WS(LoadExecuteProgramFile)(JNIEnv *env, jobject self, jint h, jbyteArray file)
{
    program(env, h, LOAD_RUN, file, NULL);
}

JNIEXPORT void JNICALL WS(SaveWorkspace)(JNIEnv *env, jobject self, jint h, jbyteArray file)
{
    program(env, h, SAVE_WS, file, NULL);
}

JNIEXPORT jobjectArray JNICALL WS(CompileExecuteExpression)(JNIEnv *env, jobject self, jint h,
        jbyteArray expr, jboolean echo, jboolean trace)
{
    Call k;
    GEWorkspace *ws = begin(env, h, &k);
    GEValue **vals;
    int n, rc;
    char *text;
    if (!ws)
        return NULL;
    text = cstr(env, expr);
    rc = ge_execute(ws, text, &k.io, &vals, &n);
    free(text);
    finish(env, rc);
    return rc ? NULL : to_java_array(env, vals, n);
}

static void set_value(JNIEnv *env, jint h, jbyteArray global, GEValue *v)
{
    Call k;
    GEWorkspace *ws = begin(env, h, &k);
    char *name = cstr(env, global);
    if (ws && v && name)
        finish(env, ge_set(ws, name, v, &k.io));
    else
        ge_value_free(v);
    free(name);
}

JNIEXPORT void JNICALL WS(SetMatrix)(JNIEnv *env, jobject self, jint h, jbyteArray global, jobject m)
{
    set_value(env, h, global, from_java(env, m));
}

JNIEXPORT void JNICALL WS(SetString)(JNIEnv *env, jobject self, jint h, jbyteArray global, jbyteArray s)
{
    char *text = cstr(env, s);
    set_value(env, h, global, text ? ge_string_new(text, (size_t)(*env)->GetArrayLength(env, s)) : NULL);
    free(text);
}

JNIEXPORT void JNICALL WS(SetStringArray)(JNIEnv *env, jobject self, jint h, jbyteArray global, jobject a)
{
    set_value(env, h, global, from_java(env, a));
}

/* A copy of the global named by the byte[], or NULL (also for a bad handle, with it thrown). */
static GEValue *global_value(JNIEnv *env, jint h, jbyteArray global)
{
    GEWorkspace *ws = ws_for(env, h);
    char *name = cstr(env, global);
    GEValue *v = ws && name ? ge_get(ws, name) : NULL;
    free(name);
    return v;
}

JNIEXPORT jobject JNICALL WS(GetGlobal)(JNIEnv *env, jobject self, jint h, jbyteArray global)
{
    GEValue *v = global_value(env, h, global);
    return v ? to_java(env, v) : NULL;
}

JNIEXPORT jobject JNICALL WS(GetMatrixInfo)(JNIEnv *env, jobject self, jint h, jbyteArray global)
{
    GEValue *v = global_value(env, h, global);
    jclass cls;
    jobject r = NULL;
    if (v && v->type == GE_MATRIX && (cls = (*env)->FindClass(env, PKG "GaussMatrixInfo")))
        r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(IIZ)V"),
                              v->rows, v->cols, (jboolean)(v->complex != 0));
    ge_value_free(v);
    return r;
}

JNIEXPORT jint JNICALL WS(GetSymbolType)(JNIEnv *env, jobject self, jint h, jbyteArray global)
{
    GEWorkspace *ws = ws_for(env, h);
    char *name = cstr(env, global);
    int type = ws && name ? ge_symbol_type(ws, name) : GE_INVALID_SYMBOL;
    free(name);
    return type;
}

JNIEXPORT void JNICALL WS(CopyGlobal)(JNIEnv *env, jobject self, jint from, jbyteArray global,
                                      jint to, jbyteArray toGlobal)
{
    Call k;
    GEWorkspace *src = begin(env, from, &k), *dst = src ? ws_for(env, to) : NULL;
    char *a = cstr(env, global), *b = cstr(env, toGlobal);
    if (dst && a && b)
        finish(env, ge_copy(src, a, dst, b, &k.io));
    free(a);
    free(b);
}

JNIEXPORT jobjectArray JNICALL WS(CallProcedure)(JNIEnv *env, jobject self, jint h,
        jbyteArray proc, jobjectArray args, jboolean readOnly)
{
    Call k;
    GEWorkspace *ws = begin(env, h, &k);
    int i, n = args ? (*env)->GetArrayLength(env, args) : 0, nout, rc;
    GEValue **in = calloc((size_t)n + 1, sizeof *in), **out;
    char *name = cstr(env, proc);
    for (i = 0; i < n && ws; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, args, i);
        in[i] = from_java(env, o);
        (*env)->DeleteLocalRef(env, o);
        if (!in[i]) {
            if (!(*env)->ExceptionCheck(env))
                throw_gauss(env, "Argument is not a GaussMatrix, String or GaussStringArray", INT_MIN);
            break;
        }
    }
    if (!ws || !name || i < n) {
        while (i-- > 0)
            ge_value_free(in[i]);
        free(in);
        free(name);
        return NULL;
    }
    rc = ge_call(ws, name, in, n, &k.io, &out, &nout);
    free(name);
    finish(env, rc);
    return rc ? NULL : to_java_array(env, out, nout);
}

JNIEXPORT jbyteArray JNICALL WS(GetGaussName)(JNIEnv *env, jclass cls, jint h)
{
    GEWorkspace *ws = ws_for(env, h);
    return ws ? jbytes(env, ge_ws_name(ws)) : NULL;
}

JNIEXPORT void JNICALL WS(SetGaussName)(JNIEnv *env, jobject self, jint h, jbyteArray name)
{
    GEWorkspace *ws = ws_for(env, h);
    char *n = cstr(env, name);
    if (ws && n)
        ge_ws_set_name(ws, n);
    free(n);
}
