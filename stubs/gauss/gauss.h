/*
 * Stand-in for the GAUSS engine: a plain replacement of the host matrix-language engine that the
 * JNI library GaussJavaApi5_0RT drives. It is not the real engine. It interprets only the small
 * subset of the GAUSS language listed in DESIGN.md (assignments, print, clearg, new, procedures,
 * element-by-element arithmetic, string joins, cons and the key built-ins) and keeps its own
 * simple file formats for compiled programs and saved workspaces.
 */
#ifndef GAUSS_STANDIN_H
#define GAUSS_STANDIN_H

#include <stddef.h>

/* Symbol and value types, the numbers that Gauss.java names. */
#define GE_INVALID_SYMBOL (-1)
#define GE_NOT_FOUND 0
#define GE_MATRIX 6
#define GE_PROCEDURE 8
#define GE_STRING 13
#define GE_STRING_ARRAY 15

/* Error codes handed back by every call that can fail (0 is success). */
#define GE_ERR_SYNTAX 1
#define GE_ERR_UNDEFINED 2
#define GE_ERR_CONFORM 3
#define GE_ERR_ARGS 4
#define GE_ERR_TYPE 5
#define GE_ERR_FILE 6

typedef struct GEValue {
    int type;           /* GE_MATRIX, GE_STRING or GE_STRING_ARRAY */
    int rows, cols;     /* matrix and string array shape; a string is 1x1 */
    int complex;        /* matrix: imaginary part present */
    double *re, *im;    /* matrix parts, row by row */
    char *str;          /* string, NUL terminated */
    char **strs;        /* string array elements, row by row, NUL terminated */
} GEValue;

/* The engine's calls out to its host while a program runs. */
typedef struct GEIO {
    void *ctx;
    void (*output)(void *ctx, const char *text);
    void (*error)(void *ctx, const char *line);
    /* Fills buf (of size max + 1) with a line of keyboard input, NUL terminated. */
    void (*cons)(void *ctx, char *buf, int max);
    /* which: 0 key, 1 keyw, 2 keyav */
    int (*key)(void *ctx, int which);
} GEIO;

typedef struct GEWorkspace GEWorkspace;

/* Values */
GEValue *ge_matrix_new(int rows, int cols, int complex);
GEValue *ge_string_new(const char *s, size_t len);
GEValue *ge_strarray_new(int rows, int cols);
GEValue *ge_value_copy(const GEValue *v);
void ge_value_free(GEValue *v);

/* Settings, kept before the engine starts. A NULL name clears the log file. */
void ge_set_home(const char *home);
const char *ge_get_home(void);
void ge_set_homevar(const char *name);
const char *ge_get_homevar(void);
void ge_set_log(const char *name, const char *mode);
const char *ge_get_log(void);
void ge_set_syserr(int on);

/* Start: empties a log file set with mode "w"; returns 0, or -1 with a message in err (size 256). */
int ge_start(char *err);

/* Workspaces */
GEWorkspace *ge_ws_new(const char *gaussName);
/* Loads a workspace file; NULL with a message in err (size 1280) when it can't. */
GEWorkspace *ge_ws_load(const char *file, char *err);
void ge_ws_free(GEWorkspace *ws);
const char *ge_ws_name(GEWorkspace *ws);
void ge_ws_set_name(GEWorkspace *ws, const char *name);

/* Programs: each returns 0 or the error code of the fault it reported through io->error. */
int ge_run(GEWorkspace *ws, const char *text, GEIO *io);
int ge_run_file(GEWorkspace *ws, const char *file, GEIO *io);
int ge_save(GEWorkspace *ws, const char *text, const char *outFile, GEIO *io);
int ge_save_file(GEWorkspace *ws, const char *srcFile, const char *outFile, GEIO *io);
int ge_load_run(GEWorkspace *ws, const char *file, GEIO *io);
int ge_save_ws(GEWorkspace *ws, const char *file, GEIO *io);
/* Evaluates one expression; on success *out holds *nout new values for the caller to free. */
int ge_execute(GEWorkspace *ws, const char *expr, GEIO *io, GEValue ***out, int *nout);
/* Calls a procedure; takes ownership of args (a malloc'd array). */
int ge_call(GEWorkspace *ws, const char *proc, GEValue **args, int nargs, GEIO *io,
            GEValue ***out, int *nout);

/* Globals: each name must be an identifier. */
int ge_symbol_type(GEWorkspace *ws, const char *name);
/* Takes ownership of v. */
int ge_set(GEWorkspace *ws, const char *name, GEValue *v, GEIO *io);
/* A copy of a matrix, string or string array global, or NULL. */
GEValue *ge_get(GEWorkspace *ws, const char *name);
/* Copies a global of one workspace into another under toName. */
int ge_copy(GEWorkspace *from, const char *name, GEWorkspace *to, const char *toName, GEIO *io);

/* Data loop translation: the number of errors, or -1 with a message in err (size 1280). */
int ge_translate(const char *srcFile, const char *dstFile, char *err);

#endif
