/*
 * Stand-in for the GAUSS engine (see gauss.h): not the real engine, but a small interpreter of the
 * subset of the GAUSS language that DESIGN.md lists, with workspaces, settings, an error log, and
 * file formats of its own for compiled programs and saved workspaces.
 */
#define _POSIX_C_SOURCE 200809L
#include "gauss.h"

#include <ctype.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define COMPILED_MARK "#gauss stand-in compiled program 1"
#define WORKSPACE_MARK "#gauss stand-in workspace 1"

/* ---------------------------------------------------------------- settings and the error log */

static char *home, *homevar, *logname;
static char logmode[8] = "w";
static int syserr = 1;
static pthread_mutex_t loglock = PTHREAD_MUTEX_INITIALIZER;

static char *dupstr(const char *s)
{
    return s ? strdup(s) : NULL;
}

static void setstr(char **dst, const char *s)
{
    char *d = dupstr(s);
    free(*dst);
    *dst = d;
}

void ge_set_home(const char *h) { setstr(&home, h); }
const char *ge_get_home(void) { return home ? home : homevar ? getenv(homevar) : NULL; }
void ge_set_homevar(const char *name) { setstr(&homevar, name); }
const char *ge_get_homevar(void) { return homevar; }
const char *ge_get_log(void) { return logname; }
void ge_set_syserr(int on) { syserr = on; }

void ge_set_log(const char *name, const char *mode)
{
    setstr(&logname, name);
    snprintf(logmode, sizeof logmode, "%s", mode ? mode : "w");
}

int ge_start(char *err)
{
    if (logname && logmode[0] == 'w') {
        FILE *f = fopen(logname, "w");
        if (!f) {
            snprintf(err, 256, "Cannot open log file: %.200s", logname);
            return -1;
        }
        fclose(f);
    }
    return 0;
}

/* One error line goes to the log file, when one is set, and to standard error while enabled. */
static void log_line(const char *line)
{
    pthread_mutex_lock(&loglock);
    if (logname) {
        FILE *f = fopen(logname, "a");
        if (f) {
            fputs(line, f);
            fclose(f);
        }
    }
    if (syserr) {
        fputs(line, stderr);
        fflush(stderr);
    }
    pthread_mutex_unlock(&loglock);
}

/* ---------------------------------------------------------------- values */

/* Stands for every value while a program is only parsed. */
static GEValue DUMMY;

static size_t count(const GEValue *v)
{
    return (size_t)v->rows * v->cols;
}

GEValue *ge_matrix_new(int rows, int cols, int complex)
{
    GEValue *v = calloc(1, sizeof *v);
    size_t n = (size_t)rows * cols + 1;
    v->type = GE_MATRIX;
    v->rows = rows;
    v->cols = cols;
    v->complex = complex;
    v->re = calloc(n, sizeof(double));
    if (complex)
        v->im = calloc(n, sizeof(double));
    return v;
}

GEValue *ge_string_new(const char *s, size_t len)
{
    GEValue *v = calloc(1, sizeof *v);
    v->type = GE_STRING;
    v->rows = v->cols = 1;
    v->str = malloc(len + 1);
    memcpy(v->str, s, len);
    v->str[len] = 0;
    return v;
}

GEValue *ge_strarray_new(int rows, int cols)
{
    GEValue *v = calloc(1, sizeof *v);
    v->type = GE_STRING_ARRAY;
    v->rows = rows;
    v->cols = cols;
    v->strs = calloc((size_t)rows * cols + 1, sizeof(char *));
    return v;
}

GEValue *ge_value_copy(const GEValue *v)
{
    GEValue *c;
    size_t i, n = count(v);
    if (v->type == GE_STRING)
        return ge_string_new(v->str, strlen(v->str));
    if (v->type == GE_STRING_ARRAY) {
        c = ge_strarray_new(v->rows, v->cols);
        for (i = 0; i < n; i++)
            c->strs[i] = dupstr(v->strs[i]);
        return c;
    }
    c = ge_matrix_new(v->rows, v->cols, v->complex);
    memcpy(c->re, v->re, n * sizeof(double));
    if (v->complex)
        memcpy(c->im, v->im, n * sizeof(double));
    return c;
}

void ge_value_free(GEValue *v)
{
    size_t i;
    if (!v || v == &DUMMY)
        return;
    if (v->strs)
        for (i = 0; i < count(v); i++)
            free(v->strs[i]);
    free(v->strs);
    free(v->re);
    free(v->im);
    free(v->str);
    free(v);
}

static void free_vals(GEValue **vals, int n)
{
    int i;
    for (i = 0; i < n; i++)
        ge_value_free(vals[i]);
    free(vals);
}

static GEValue *number(double d)
{
    GEValue *v = ge_matrix_new(1, 1, 0);
    v->re[0] = d;
    return v;
}

/* ---------------------------------------------------------------- workspaces and symbols */

typedef struct Proc {
    int nret, nparams;
    char **params;
    char *body;     /* the text between the header and endp */
} Proc;

typedef struct Sym {
    char *name;
    GEValue *val;   /* a matrix, string or string array, or NULL for a procedure */
    Proc *proc;
} Sym;

struct GEWorkspace {
    char *name;
    Sym *syms;
    int n, cap;
};

static void free_names(char **names, int n)
{
    int i;
    for (i = 0; i < n; i++)
        free(names[i]);
    free(names);
}

static void proc_free(Proc *p)
{
    if (!p)
        return;
    free_names(p->params, p->nparams);
    free(p->body);
    free(p);
}

static void sym_clear(Sym *s)
{
    ge_value_free(s->val);
    proc_free(s->proc);
    s->val = NULL;
    s->proc = NULL;
}

static void clear_all(GEWorkspace *ws)
{
    int i;
    for (i = 0; i < ws->n; i++) {
        sym_clear(&ws->syms[i]);
        free(ws->syms[i].name);
    }
    ws->n = 0;
}

GEWorkspace *ge_ws_new(const char *gaussName)
{
    GEWorkspace *ws = calloc(1, sizeof *ws);
    ws->name = dupstr(gaussName);
    return ws;
}

void ge_ws_free(GEWorkspace *ws)
{
    if (!ws)
        return;
    clear_all(ws);
    free(ws->syms);
    free(ws->name);
    free(ws);
}

const char *ge_ws_name(GEWorkspace *ws) { return ws->name; }
void ge_ws_set_name(GEWorkspace *ws, const char *name) { setstr(&ws->name, name); }

static Sym *find(GEWorkspace *ws, const char *name)
{
    int i;
    for (i = 0; i < ws->n; i++)
        if (!strcmp(ws->syms[i].name, name))
            return &ws->syms[i];
    return NULL;
}

/* The emptied symbol of that name, added when missing. */
static Sym *slot(GEWorkspace *ws, const char *name)
{
    Sym *s = find(ws, name);
    if (s) {
        sym_clear(s);
        return s;
    }
    if (ws->n == ws->cap)
        ws->syms = realloc(ws->syms, (ws->cap = ws->cap * 2 + 16) * sizeof *ws->syms);
    s = &ws->syms[ws->n++];
    s->name = dupstr(name);
    s->val = NULL;
    s->proc = NULL;
    return s;
}

static int valid_name(const char *s)
{
    if (!isalpha((unsigned char)*s) && *s != '_')
        return 0;
    while (isalnum((unsigned char)*s) || *s == '_')
        s++;
    return *s == 0;
}

/* ---------------------------------------------------------------- the interpreter */

typedef struct Ctx {
    GEWorkspace *ws;
    GEIO *io;
    int err;        /* the code of the first fault reported, 0 while none */
} Ctx;

enum { T_END, T_NUM, T_STR, T_ID, T_OP };

typedef struct Lex {
    const char *p;  /* next character */
    const char *ts; /* current token */
    int t, tl;
    double num;
} Lex;

/* Parameters and locals of a running procedure. */
typedef struct Frame {
    int n, cap;
    char **names;
    GEValue **vals;
} Frame;

/* One text being interpreted: a program, an expression or a procedure body. */
typedef struct R {
    Ctx *c;
    Lex lx;
    int exec;       /* 0 while only parsing */
    int inproc;
    Frame *fr;
    const char *pname;
    int nret, done; /* returns expected and whether retp ran */
    GEValue **rets;
} R;

/* Reports a fault: one line to the log, standard error and the host; only the first counts. */
static void vfail(Ctx *c, int code, const char *fmt, va_list ap)
{
    char line[1100];
    if (c->err)
        return;
    c->err = code;
    vsnprintf(line, sizeof line - 1, fmt, ap);
    strcat(line, "\n");
    log_line(line);
    c->io->error(c->io->ctx, line);
}

static void *fail(Ctx *c, int code, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vfail(c, code, fmt, ap);
    va_end(ap);
    return NULL;
}

/* Reports a fault of a call into the workspace as a whole; returns its code. */
static int report(GEWorkspace *ws, GEIO *io, int code, const char *fmt, ...)
{
    Ctx c = { ws, io, 0 };
    va_list ap;
    va_start(ap, fmt);
    vfail(&c, code, fmt, ap);
    va_end(ap);
    return code;
}

static void *syntax(R *r)
{
    if (r->lx.t == T_END)
        return fail(r->c, GE_ERR_SYNTAX, "Syntax error near: end of program");
    return fail(r->c, GE_ERR_SYNTAX, "Syntax error near: %.*s", r->lx.tl > 80 ? 80 : r->lx.tl,
                r->lx.ts);
}

static int syntax_err(R *r)
{
    syntax(r);
    return -1;
}

static void next(R *r)
{
    Lex *l = &r->lx;
    const char *p = l->p;
    while (isspace((unsigned char)*p))
        p++;
    l->ts = p;
    if (!*p) {
        l->t = T_END;
    } else if (isdigit((unsigned char)*p) || (*p == '.' && isdigit((unsigned char)p[1]))) {
        char *e;
        l->num = strtod(p, &e);
        l->t = T_NUM;
        p = e;
    } else if (isalpha((unsigned char)*p) || *p == '_') {
        while (isalnum((unsigned char)*p) || *p == '_')
            p++;
        l->t = T_ID;
    } else if (*p == '"' && strchr(p + 1, '"')) {
        l->t = T_STR;
        p = strchr(p + 1, '"') + 1;
    } else {
        l->t = T_OP;
        p += *p == '$' && (p[1] == '+' || p[1] == '|') ? 2 : 1;
    }
    l->tl = (int)(p - l->ts);
    l->p = p;
    /* An unterminated string or a character outside the language ends the text. */
    if (l->t == T_OP && l->tl == 1 && !strchr(";,(){}=+-*/", *l->ts)) {
        syntax(r);
        l->t = T_END;
    }
}

static int is_tok(R *r, int t, const char *text)
{
    return r->lx.t == t && r->lx.tl == (int)strlen(text) && !strncmp(r->lx.ts, text, r->lx.tl);
}

static int is_op(R *r, const char *op) { return is_tok(r, T_OP, op); }
static int is_kw(R *r, const char *kw) { return is_tok(r, T_ID, kw); }

static int accept(R *r, const char *op)
{
    if (!is_op(r, op))
        return 0;
    next(r);
    return 1;
}

static int expect(R *r, const char *op)
{
    return accept(r, op) ? 0 : syntax_err(r);
}

static int end_stmt(R *r)
{
    return r->lx.t == T_END || accept(r, ";") ? 0 : syntax_err(r);
}

static char *tokdup(R *r)
{
    return strndup(r->lx.ts, r->lx.tl);
}

static int frame_index(Frame *fr, const char *name)
{
    int i;
    for (i = 0; fr && i < fr->n; i++)
        if (!strcmp(fr->names[i], name))
            return i;
    return -1;
}

static int frame_add(Frame *fr, const char *name)
{
    int i = frame_index(fr, name);
    if (i >= 0)
        return i;
    if (fr->n == fr->cap) {
        fr->cap = fr->cap * 2 + 8;
        fr->names = realloc(fr->names, fr->cap * sizeof *fr->names);
        fr->vals = realloc(fr->vals, fr->cap * sizeof *fr->vals);
    }
    fr->names[fr->n] = dupstr(name);
    fr->vals[fr->n] = NULL;
    return fr->n++;
}

/* Identifiers separated by commas. */
static int name_list(R *r, char ***names, int *n)
{
    for (;;) {
        if (r->lx.t != T_ID)
            return syntax_err(r);
        *names = realloc(*names, (*n + 1) * sizeof **names);
        (*names)[(*n)++] = tokdup(r);
        next(r);
        if (!accept(r, ","))
            return 0;
    }
}

static GEValue *expr(R *r);
static int run_statements(R *r);

/* Expressions separated by commas, up to the closing parenthesis (the opening one is read). */
static int args_list(R *r, GEValue ***args, int *n)
{
    if (accept(r, ")"))
        return 0;
    for (;;) {
        GEValue *v = expr(r);
        if (!v)
            return -1;
        *args = realloc(*args, (*n + 1) * sizeof **args);
        (*args)[(*n)++] = v;
        if (accept(r, ")"))
            return 0;
        if (expect(r, ","))
            return -1;
    }
}

/* Sets r up to interpret text, its first token read. */
static void start(R *r, Ctx *c, const char *text, int exec)
{
    memset(r, 0, sizeof *r);
    r->c = c;
    r->lx.p = text;
    r->exec = exec;
    next(r);
}

/* Runs a procedure with args (taken over) as its parameters; its returned values go to outs. */
static int call_proc(Ctx *c, const char *name, Proc *p, GEValue **args, int nargs,
                     GEValue ***outs, int *nout)
{
    Frame fr = { 0 };
    R r;
    int i, k;
    char *body, *pname;
    *outs = NULL;
    *nout = 0;
    if (nargs != p->nparams) {
        free_vals(args, nargs);
        fail(c, GE_ERR_ARGS, "Wrong number of arguments: %s", name);
        return -1;
    }
    for (i = 0; i < nargs; i++) {
        k = frame_add(&fr, p->params[i]);
        ge_value_free(fr.vals[k]);
        fr.vals[k] = args[i];
    }
    free(args);
    /* The body may run new or redefine itself, so it runs from copies. */
    body = dupstr(p->body);
    pname = dupstr(name);
    start(&r, c, body, 1);
    r.inproc = 1;
    r.fr = &fr;
    r.pname = pname;
    r.nret = p->nret;
    if (!run_statements(&r) && !r.done && r.nret != 0)
        fail(c, GE_ERR_ARGS, "Wrong number of returns: %s", pname);
    if (!c->err && r.done) {
        *outs = r.rets;
        *nout = r.nret;
    }
    for (i = 0; i < fr.n; i++)
        ge_value_free(fr.vals[i]);
    free_names(fr.names, fr.n);
    free(fr.vals);
    free(body);
    free(pname);
    return c->err ? -1 : 0;
}

/*
 * A name: cons, key, keyw, keyav, a variable or a procedure call. With all set, a procedure call
 * hands back every value it returned there; otherwise it must return exactly one.
 */
static GEValue *identifier(R *r, GEValue ***all, int *nall)
{
    static const char *keys[] = { "key", "keyw", "keyav" };
    Ctx *c = r->c;
    GEValue **args = NULL, **outs, *v;
    int i, nargs = 0, nout, paren;
    Sym *s;
    char *name = tokdup(r);
    next(r);
    for (i = 0; i < 3 && strcmp(name, keys[i]); i++)
        ;
    if (i < 3 || !strcmp(name, "cons")) {
        char buf[1025] = "";
        free(name);
        if (!r->exec)
            return &DUMMY;
        if (i < 3)
            return number(c->io->key(c->io->ctx, i));
        c->io->cons(c->io->ctx, buf, 1024);
        return ge_string_new(buf, strlen(buf));
    }
    paren = is_op(r, "(");
    if (paren) {
        next(r);
        if (args_list(r, &args, &nargs)) {
            free_vals(args, nargs);
            free(name);
            return NULL;
        }
    }
    if (!r->exec) {
        free_vals(args, nargs);
        free(name);
        return &DUMMY;
    }
    i = paren ? -1 : frame_index(r->fr, name);
    s = i >= 0 ? NULL : find(c->ws, name);
    if (i >= 0 && r->fr->vals[i])
        v = ge_value_copy(r->fr->vals[i]);
    else if (s && s->val && !paren)
        v = ge_value_copy(s->val);
    else if (!s || !s->proc) {
        free_vals(args, nargs);
        v = fail(c, s ? GE_ERR_TYPE : GE_ERR_UNDEFINED,
                 s ? "Not a procedure: %s" : "Undefined symbol: %s", name);
    } else if (call_proc(c, name, s->proc, args, nargs, &outs, &nout)) {
        v = NULL;
    } else if (all) {
        *all = outs;
        *nall = nout;
        v = &DUMMY;
    } else if (nout != 1) {
        free_vals(outs, nout);
        v = fail(c, GE_ERR_ARGS, "Wrong number of returns: %s", name);
    } else {
        v = outs[0];
        free(outs);
    }
    free(name);
    return v;
}

/* Whether the text from here is one call of a procedure and nothing more. */
static int sole_call(R *r)
{
    Lex save = r->lx;
    int depth = 0, sole;
    char *name;
    Sym *s;
    if (!r->exec || r->lx.t != T_ID)
        return 0;
    name = tokdup(r);
    s = find(r->c->ws, name);
    sole = s && s->proc && frame_index(r->fr, name) < 0;
    free(name);
    next(r);
    if (is_op(r, "(")) {
        do {
            depth += is_op(r, "(") - is_op(r, ")");
            next(r);
        } while (depth > 0 && r->lx.t != T_END);
    }
    sole = sole && (is_op(r, ";") || r->lx.t == T_END);
    r->lx = save;
    return sole;
}

/* { 1 2, 3 4 }: numbers with an optional sign, rows separated by commas. */
static GEValue *matrix_literal(R *r)
{
    double *d = NULL, sign;
    int n = 0, cap = 0, rows = 0, cols = -1, k = 0, bad = 0;
    GEValue *v;
    for (;;) {
        sign = accept(r, "-") ? -1 : 1;
        if (sign > 0)
            accept(r, "+");
        if (r->lx.t != T_NUM) {
            free(d);
            return syntax(r);
        }
        if (n == cap)
            d = realloc(d, (cap = cap * 2 + 8) * sizeof *d);
        d[n++] = sign * r->lx.num;
        k++;
        next(r);
        if (is_op(r, ",") || is_op(r, "}")) {
            bad |= cols >= 0 && k != cols;
            cols = k;
            k = 0;
            rows++;
            if (accept(r, "}"))
                break;
            next(r);
        }
    }
    if (bad) {
        free(d);
        return fail(r->c, GE_ERR_CONFORM, "Nonconformable rows in matrix: {");
    }
    if (!r->exec) {
        free(d);
        return &DUMMY;
    }
    v = ge_matrix_new(rows, cols, 0);
    memcpy(v->re, d, n * sizeof *d);
    free(d);
    return v;
}

static GEValue *primary(R *r)
{
    GEValue *v;
    if (r->lx.t == T_NUM) {
        v = r->exec ? number(r->lx.num) : &DUMMY;
        next(r);
        return v;
    }
    if (r->lx.t == T_STR) {
        v = r->exec ? ge_string_new(r->lx.ts + 1, r->lx.tl - 2) : &DUMMY;
        next(r);
        return v;
    }
    if (r->lx.t == T_ID)
        return identifier(r, NULL, NULL);
    if (accept(r, "(")) {
        v = expr(r);
        if (v && expect(r, ")")) {
            ge_value_free(v);
            return NULL;
        }
        return v;
    }
    if (accept(r, "{"))
        return matrix_literal(r);
    return syntax(r);
}

static GEValue *unary(R *r)
{
    GEValue *v;
    size_t i;
    if (!accept(r, "-"))
        return primary(r);
    v = unary(r);
    if (!v || !r->exec)
        return v;
    if (v->type != GE_MATRIX) {
        ge_value_free(v);
        return fail(r->c, GE_ERR_TYPE, "Wrong type for operator: -");
    }
    for (i = 0; i < count(v); i++) {
        v->re[i] = -v->re[i];
        if (v->complex)
            v->im[i] = -v->im[i];
    }
    return v;
}

/* The shape of an element-by-element result: a 1x1 operand pairs with every element. */
static int shape(const GEValue *a, const GEValue *b, int *rows, int *cols)
{
    const GEValue *s = count(b) == 1 ? a : count(a) == 1 ? b : a;
    if (s == a && count(b) != 1 && (a->rows != b->rows || a->cols != b->cols))
        return -1;
    *rows = s->rows;
    *cols = s->cols;
    return 0;
}

static GEValue *arith(Ctx *c, char op, const GEValue *a, const GEValue *b)
{
    int rows, cols;
    size_t i;
    GEValue *v;
    if (a->type != GE_MATRIX || b->type != GE_MATRIX)
        return fail(c, GE_ERR_TYPE, "Wrong type for operator: %c", op);
    if (shape(a, b, &rows, &cols))
        return fail(c, GE_ERR_CONFORM, "Nonconformable operands: %c", op);
    v = ge_matrix_new(rows, cols, a->complex || b->complex);
    for (i = 0; i < count(v); i++) {
        size_t ia = count(a) == 1 ? 0 : i, ib = count(b) == 1 ? 0 : i;
        double ar = a->re[ia], ai = a->complex ? a->im[ia] : 0;
        double br = b->re[ib], bi = b->complex ? b->im[ib] : 0, re, im, d;
        switch (op) {
        case '+': re = ar + br; im = ai + bi; break;
        case '-': re = ar - br; im = ai - bi; break;
        case '*': re = ar * br - ai * bi; im = ar * bi + ai * br; break;
        default:
            if (!v->complex) {
                re = ar / br;
                im = 0;
                break;
            }
            d = br * br + bi * bi;
            re = (ar * br + ai * bi) / d;
            im = (ai * br - ar * bi) / d;
        }
        v->re[i] = re;
        if (v->complex)
            v->im[i] = im;
    }
    return v;
}

/* Element i of a string or string array, a 1x1 one standing for every element. */
static const char *elem(const GEValue *v, size_t i)
{
    return v->type == GE_STRING ? v->str : v->strs[count(v) == 1 ? 0 : i];
}

static char *join(const char *x, const char *y)
{
    size_t n = strlen(x);
    char *s = malloc(n + strlen(y) + 1);
    strcpy(s, x);
    strcpy(s + n, y);
    return s;
}

/* $+ joins strings element by element; $| stacks them into a string array. */
static GEValue *strop(Ctx *c, const char *op, const GEValue *a, const GEValue *b)
{
    int rows, cols, k;
    size_t i;
    GEValue *v;
    char *s;
    if (a->type == GE_MATRIX || b->type == GE_MATRIX)
        return fail(c, GE_ERR_TYPE, "Wrong type for operator: %s", op);
    if (op[1] == '+') {
        if (shape(a, b, &rows, &cols))
            return fail(c, GE_ERR_CONFORM, "Nonconformable operands: %s", op);
        if (a->type == GE_STRING && b->type == GE_STRING) {
            s = join(a->str, b->str);
            v = ge_string_new(s, strlen(s));
            free(s);
            return v;
        }
        v = ge_strarray_new(rows, cols);
        for (i = 0; i < count(v); i++)
            v->strs[i] = join(elem(a, i), elem(b, i));
        return v;
    }
    if (a->cols != b->cols && count(a) != 1 && count(b) != 1)
        return fail(c, GE_ERR_CONFORM, "Nonconformable operands: %s", op);
    cols = count(a) == 1 ? b->cols : a->cols;
    v = ge_strarray_new(a->rows + b->rows, cols);
    for (k = 0; k < a->rows * cols; k++)
        v->strs[k] = dupstr(elem(a, k));
    for (i = 0; i < (size_t)b->rows * cols; i++)
        v->strs[k + i] = dupstr(elem(b, i));
    return v;
}

/* Levels of binary operators, loosest first: $|, then + - $+, then * /. */
static GEValue *binary(R *r, int level)
{
    static const char *ops[3][4] = { { "$|" }, { "+", "-", "$+" }, { "*", "/" } };
    GEValue *a = level < 2 ? binary(r, level + 1) : unary(r), *b, *v;
    const char *op;
    int i;
    for (;;) {
        for (op = NULL, i = 0; ops[level][i]; i++)
            if (is_op(r, ops[level][i]))
                op = ops[level][i];
        if (!a || !op)
            return a;
        next(r);
        b = level < 2 ? binary(r, level + 1) : unary(r);
        if (!b || !r->exec) {
            v = b ? a : NULL;
        } else {
            v = op[0] == '$' ? strop(r->c, op, a, b) : arith(r->c, op[0], a, b);
            ge_value_free(b);
        }
        if (v != a)
            ge_value_free(a);
        a = v;
    }
}

static GEValue *expr(R *r)
{
    return binary(r, 0);
}

/* Matrices with %g, a row a line; complex elements as re+imi; string array rows a line. */
static void print_value(Ctx *c, const GEValue *v)
{
    char *buf = NULL;
    size_t len = 0, i;
    int row, col;
    FILE *f = open_memstream(&buf, &len);
    if (v->type == GE_STRING)
        fprintf(f, "%s\n", v->str);
    for (row = 0; v->type != GE_STRING && row < v->rows; row++) {
        for (col = 0; col < v->cols; col++) {
            i = (size_t)row * v->cols + col;
            if (col)
                fputc(' ', f);
            if (v->type == GE_STRING_ARRAY)
                fputs(v->strs[i], f);
            else if (v->complex)
                fprintf(f, "%g%+gi", v->re[i], v->im[i]);
            else
                fprintf(f, "%g", v->re[i]);
        }
        fputc('\n', f);
    }
    fclose(f);
    c->io->output(c->io->ctx, buf);
    free(buf);
}

static void assign(R *r, const char *name, GEValue *v)
{
    int i = frame_index(r->fr, name);
    if (i >= 0) {
        ge_value_free(r->fr->vals[i]);
        r->fr->vals[i] = v;
    } else {
        slot(r->c->ws, name)->val = v;
    }
}

/* proc (n) = name(p1, p2); body endp; -- the body is parsed now and kept as text. */
static int define_proc(R *r)
{
    Proc *p = calloc(1, sizeof *p);
    char *name = NULL;
    const char *body;
    R saved = *r;
    int rc = -1;
    p->nret = 1;
    next(r);
    if (accept(r, "(")) {
        if (r->lx.t != T_NUM || r->lx.num < 0 || r->lx.num != (int)r->lx.num) {
            syntax(r);
            goto out;
        }
        p->nret = (int)r->lx.num;
        next(r);
        if (expect(r, ")") || expect(r, "="))
            goto out;
    }
    if (r->lx.t != T_ID) {
        syntax(r);
        goto out;
    }
    name = tokdup(r);
    next(r);
    if (accept(r, "(") && !accept(r, ")") && (name_list(r, &p->params, &p->nparams) || expect(r, ")")))
        goto out;
    if (end_stmt(r))
        goto out;
    body = r->lx.ts;
    r->exec = 0;
    r->inproc = 1;
    r->nret = p->nret;
    r->pname = name;
    rc = run_statements(r);
    r->exec = saved.exec;
    r->inproc = saved.inproc;
    r->nret = saved.nret;
    r->pname = saved.pname;
    if (rc || (!is_kw(r, "endp") && syntax_err(r))) {
        rc = -1;
        goto out;
    }
    p->body = strndup(body, r->lx.ts - body);
    next(r);
    rc = end_stmt(r);
    if (!rc && r->exec) {
        slot(r->c->ws, name)->proc = p;
        p = NULL;
    }
out:
    proc_free(p);
    free(name);
    return rc;
}

static int statement(R *r)
{
    Ctx *c = r->c;
    char **names = NULL, *name;
    int n = 0, i, local;
    GEValue *v, **vals = NULL;
    Lex save;
    if (accept(r, ";"))
        return 0;
    if (is_kw(r, "proc"))
        return define_proc(r);
    if (is_kw(r, "endp"))
        return syntax_err(r);
    if (is_kw(r, "local") || is_kw(r, "clearg")) {
        local = is_kw(r, "local");
        if (local && !r->inproc)
            return syntax_err(r);
        next(r);
        if (name_list(r, &names, &n) || end_stmt(r)) {
            free_names(names, n);
            return -1;
        }
        for (i = 0; r->exec && i < n; i++) {
            if (local)
                frame_add(r->fr, names[i]);
            else
                slot(c->ws, names[i])->val = number(0);
        }
        free_names(names, n);
        return 0;
    }
    if (is_kw(r, "new")) {
        next(r);
        if (end_stmt(r))
            return -1;
        if (r->exec)
            clear_all(c->ws);
        return 0;
    }
    if (is_kw(r, "retp")) {
        if (!r->inproc)
            return syntax_err(r);
        next(r);
        if ((accept(r, "(") && args_list(r, &vals, &n)) || end_stmt(r)) {
            free_vals(vals, n);
            return -1;
        }
        if (n != r->nret) {
            free_vals(vals, n);
            fail(c, GE_ERR_ARGS, "Wrong number of returns: %s", r->pname);
            return -1;
        }
        if (!r->exec) {
            free_vals(vals, n);
            return 0;
        }
        r->rets = vals;
        r->done = 1;
        return 0;
    }
    if (is_kw(r, "print"))
        next(r);
    else if (r->lx.t == T_ID) {
        save = r->lx;
        name = tokdup(r);
        next(r);
        if (accept(r, "=")) {
            v = expr(r);
            if (v && !end_stmt(r) && r->exec) {
                assign(r, name, v);
                v = NULL;
            }
            ge_value_free(v);
            free(name);
            return c->err ? -1 : 0;
        }
        free(name);
        r->lx = save;
        if (sole_call(r)) {
            if (!identifier(r, &vals, &n) || end_stmt(r))
                return -1;
            for (i = 0; i < n; i++)
                print_value(c, vals[i]);
            free_vals(vals, n);
            return 0;
        }
    }
    v = expr(r);
    if (v && !end_stmt(r) && r->exec)
        print_value(c, v);
    ge_value_free(v);
    return c->err ? -1 : 0;
}

static int run_statements(R *r)
{
    while (!r->c->err && !r->done && r->lx.t != T_END && !(r->inproc && is_kw(r, "endp")))
        statement(r);
    return r->c->err ? -1 : 0;
}

/* A program is parsed whole before it runs, so a syntax error anywhere runs none of it. */
static int run_text(GEWorkspace *ws, const char *text, GEIO *io, int exec)
{
    Ctx c = { ws, io, 0 };
    R r;
    int pass;
    for (pass = 0; pass <= exec && !c.err; pass++) {
        start(&r, &c, text, pass);
        run_statements(&r);
    }
    return c.err;
}

int ge_run(GEWorkspace *ws, const char *text, GEIO *io)
{
    return run_text(ws, text, io, 1);
}

int ge_execute(GEWorkspace *ws, const char *text, GEIO *io, GEValue ***out, int *nout)
{
    Ctx c = { ws, io, 0 };
    R r;
    GEValue *v;
    int pass;
    *out = NULL;
    *nout = 0;
    for (pass = 0; pass <= 1 && !c.err; pass++) {
        start(&r, &c, text, pass);
        if (sole_call(&r)) {
            identifier(&r, out, nout);
        } else if ((v = expr(&r)) && r.exec) {
            *out = malloc(sizeof **out);
            (*out)[0] = v;
            *nout = 1;
        }
        accept(&r, ";");
        if (!c.err && r.lx.t != T_END)
            syntax(&r);
    }
    if (c.err) {
        free_vals(*out, *nout);
        *out = NULL;
        *nout = 0;
    }
    return c.err;
}

int ge_call(GEWorkspace *ws, const char *proc, GEValue **args, int nargs, GEIO *io,
            GEValue ***out, int *nout)
{
    Ctx c = { ws, io, 0 };
    Sym *s = find(ws, proc);
    *out = NULL;
    *nout = 0;
    if (!s || !s->proc) {
        free_vals(args, nargs);
        return report(ws, io, s ? GE_ERR_TYPE : GE_ERR_UNDEFINED,
                      s ? "Not a procedure: %s" : "Undefined symbol: %s", proc);
    }
    call_proc(&c, proc, s->proc, args, nargs, out, nout);
    return c.err;
}

/* ---------------------------------------------------------------- globals */

int ge_symbol_type(GEWorkspace *ws, const char *name)
{
    Sym *s;
    if (!valid_name(name))
        return GE_INVALID_SYMBOL;
    s = find(ws, name);
    return !s ? GE_NOT_FOUND : s->proc ? GE_PROCEDURE : s->val->type;
}

int ge_set(GEWorkspace *ws, const char *name, GEValue *v, GEIO *io)
{
    if (!valid_name(name)) {
        ge_value_free(v);
        return report(ws, io, GE_ERR_SYNTAX, "Invalid symbol name: %s", name);
    }
    slot(ws, name)->val = v;
    return 0;
}

GEValue *ge_get(GEWorkspace *ws, const char *name)
{
    Sym *s = find(ws, name);
    return s && s->val ? ge_value_copy(s->val) : NULL;
}

int ge_copy(GEWorkspace *from, const char *name, GEWorkspace *to, const char *toName, GEIO *io)
{
    GEValue *v = ge_get(from, name);
    if (!v)
        return report(from, io, GE_ERR_UNDEFINED, "Undefined symbol: %s", name);
    return ge_set(to, toName, v, io);
}

/* ---------------------------------------------------------------- files */

static char *read_file(const char *path)
{
    FILE *f = fopen(path, "rb");
    char *buf = NULL;
    size_t len = 0, cap = 0, n;
    if (!f)
        return NULL;
    do {
        if (cap < len + 4097)
            buf = realloc(buf, cap = (len + 4097) * 2);
        n = fread(buf + len, 1, 4096, f);
        len += n;
    } while (n > 0);
    fclose(f);
    buf[len] = 0;
    return buf;
}

static int file_error(GEWorkspace *ws, GEIO *io, const char *what, const char *path)
{
    return report(ws, io, GE_ERR_FILE, "%s: %s", what, path);
}

int ge_run_file(GEWorkspace *ws, const char *file, GEIO *io)
{
    char *text = read_file(file);
    int rc = text ? ge_run(ws, text, io) : file_error(ws, io, "Cannot read file", file);
    free(text);
    return rc;
}

/* A compiled program file: the marking line, then the program text, which must parse. */
int ge_save(GEWorkspace *ws, const char *text, const char *outFile, GEIO *io)
{
    int rc = run_text(ws, text, io, 0);
    FILE *f;
    if (rc)
        return rc;
    if (!(f = fopen(outFile, "w")))
        return file_error(ws, io, "Cannot write file", outFile);
    fprintf(f, "%s\n%s", COMPILED_MARK, text);
    fclose(f);
    return 0;
}

int ge_save_file(GEWorkspace *ws, const char *srcFile, const char *outFile, GEIO *io)
{
    char *text = read_file(srcFile);
    int rc = text ? ge_save(ws, text, outFile, io) : file_error(ws, io, "Cannot read file", srcFile);
    free(text);
    return rc;
}

int ge_load_run(GEWorkspace *ws, const char *file, GEIO *io)
{
    char *text = read_file(file);
    size_t m = strlen(COMPILED_MARK);
    int rc;
    if (!text)
        return file_error(ws, io, "Cannot read file", file);
    if (strncmp(text, COMPILED_MARK, m) || text[m] != '\n')
        rc = file_error(ws, io, "Not a compiled program file", file);
    else
        rc = ge_run(ws, text + m + 1, io);
    free(text);
    return rc;
}

/*
 * Workspace file: the marking line, the GAUSS name, then a record a symbol: M (matrix, each
 * double's bits in hex), S (string), A (string array), P (procedure), and E at the end. Texts are
 * written as their length on a line, then their bytes and a newline.
 */
static void put_text(FILE *f, const char *s)
{
    fprintf(f, "%zu\n%s\n", strlen(s), s);
}

static char *get_text(FILE *f)
{
    size_t n;
    char *s;
    if (fscanf(f, "%zu", &n) != 1 || fgetc(f) != '\n' || n > (1u << 30))
        return NULL;
    s = malloc(n + 1);
    if (fread(s, 1, n, f) != n || fgetc(f) != '\n') {
        free(s);
        return NULL;
    }
    s[n] = 0;
    return s;
}

int ge_save_ws(GEWorkspace *ws, const char *file, GEIO *io)
{
    FILE *f = fopen(file, "w");
    size_t i, k;
    uint64_t bits;
    int j;
    if (!f)
        return file_error(ws, io, "Cannot write file", file);
    fprintf(f, "%s\n", WORKSPACE_MARK);
    put_text(f, ws->name);
    for (j = 0; j < ws->n; j++) {
        Sym *s = &ws->syms[j];
        GEValue *v = s->val;
        if (s->proc) {
            fprintf(f, "P %s %d %d", s->name, s->proc->nret, s->proc->nparams);
            for (k = 0; k < (size_t)s->proc->nparams; k++)
                fprintf(f, " %s", s->proc->params[k]);
            fputc('\n', f);
            put_text(f, s->proc->body);
        } else if (v->type == GE_STRING) {
            fprintf(f, "S %s\n", s->name);
            put_text(f, v->str);
        } else if (v->type == GE_STRING_ARRAY) {
            fprintf(f, "A %s %d %d\n", s->name, v->rows, v->cols);
            for (i = 0; i < count(v); i++)
                put_text(f, v->strs[i]);
        } else {
            fprintf(f, "M %s %d %d %d\n", s->name, v->rows, v->cols, v->complex);
            for (i = 0; i < count(v) * (v->complex ? 2 : 1); i++) {
                memcpy(&bits, i < count(v) ? &v->re[i] : &v->im[i - count(v)], sizeof bits);
                fprintf(f, "%016llx\n", (unsigned long long)bits);
            }
        }
    }
    fputs("E\n", f);
    return fclose(f) ? file_error(ws, io, "Cannot write file", file) : 0;
}

static int load_symbol(FILE *f, GEWorkspace *ws, char kind)
{
    char name[256];
    int rows, cols, cx;
    size_t i;
    unsigned long long bits;
    GEValue *v;
    Proc *p;
    if (fscanf(f, " %255s", name) != 1 || !valid_name(name))
        return -1;
    if (kind == 'S') {
        char *s = get_text(f);
        if (!s)
            return -1;
        slot(ws, name)->val = v = ge_string_new(s, strlen(s));
        free(s);
        return 0;
    }
    if (kind == 'A') {
        if (fscanf(f, "%d %d", &rows, &cols) != 2 || rows < 0 || cols < 0)
            return -1;
        slot(ws, name)->val = v = ge_strarray_new(rows, cols);
        for (i = 0; i < count(v); i++)
            if (!(v->strs[i] = get_text(f)))
                return -1;
        return 0;
    }
    if (kind == 'M') {
        if (fscanf(f, "%d %d %d", &rows, &cols, &cx) != 3 || rows < 0 || cols < 0)
            return -1;
        slot(ws, name)->val = v = ge_matrix_new(rows, cols, cx);
        for (i = 0; i < count(v) * (cx ? 2 : 1); i++) {
            if (fscanf(f, "%llx", &bits) != 1)
                return -1;
            memcpy(i < count(v) ? &v->re[i] : &v->im[i - count(v)], &bits, sizeof bits);
        }
        return 0;
    }
    if (kind != 'P')
        return -1;
    p = calloc(1, sizeof *p);
    slot(ws, name)->proc = p;
    if (fscanf(f, "%d %d", &p->nret, &cols) != 2 || cols < 0 || cols > 1000)
        return -1;
    p->params = calloc(cols + 1, sizeof(char *));
    for (; p->nparams < cols; p->nparams++) {
        if (fscanf(f, " %255s", name) != 1)
            return -1;
        p->params[p->nparams] = dupstr(name);
    }
    return (p->body = get_text(f)) ? 0 : -1;
}

GEWorkspace *ge_ws_load(const char *file, char *err)
{
    FILE *f = fopen(file, "r");
    char line[64], kind = 0, *name;
    GEWorkspace *ws = NULL;
    int ok = 0;
    if (!f) {
        snprintf(err, 1280, "Cannot read file: %s", file);
        return NULL;
    }
    if (fgets(line, sizeof line, f) && !strcmp(line, WORKSPACE_MARK "\n") && (name = get_text(f))) {
        ws = ge_ws_new(name);
        free(name);
        while (fscanf(f, " %c", &kind) == 1 && kind != 'E' && !load_symbol(f, ws, kind))
            ;
        ok = !ferror(f) && kind == 'E';
    }
    fclose(f);
    if (!ok) {
        ge_ws_free(ws);
        snprintf(err, 1280, "Not a workspace file: %s", file);
        return NULL;
    }
    return ws;
}

/* ---------------------------------------------------------------- data loop translation */

static const char *word(const char *s, const char *w)
{
    size_t n = strlen(w);
    if (strncmp(s, w, n) || isalnum((unsigned char)s[n]) || s[n] == '_')
        return NULL;
    return s + n;
}

static void translate_error(int *errors, const char *what, const char *text)
{
    char line[1100];
    snprintf(line, sizeof line, "%s: %.1000s\n", what, text);
    log_line(line);
    (*errors)++;
}

int ge_translate(const char *srcFile, const char *dstFile, char *err)
{
    FILE *in = fopen(srcFile, "r"), *out;
    char *line = NULL;
    const char *s, *rest;
    size_t cap = 0;
    int errors = 0, inloop = 0;
    if (!in) {
        snprintf(err, 1280, "Cannot read file: %s", srcFile);
        return -1;
    }
    if (!(out = fopen(dstFile, "w"))) {
        fclose(in);
        snprintf(err, 1280, "Cannot write file: %s", dstFile);
        return -1;
    }
    while (getline(&line, &cap, in) > 0) {
        for (s = line; *s == ' ' || *s == '\t'; s++)
            ;
        if (!inloop) {
            if (word(s, "dataloop"))
                inloop = 1;
            else
                fputs(line, out);
        } else if (word(s, "endata")) {
            inloop = 0;
        } else if ((rest = word(s, "make"))) {
            while (*rest == ' ' || *rest == '\t')
                rest++;
            fputs(rest, out);
        } else if (*s && !isspace((unsigned char)*s)) {
            line[strcspn(line, "\r\n")] = 0;
            translate_error(&errors, "Statement not translated in data loop", s);
        }
    }
    if (inloop)
        translate_error(&errors, "Data loop without endata", srcFile);
    free(line);
    fclose(in);
    fclose(out);
    return errors;
}
