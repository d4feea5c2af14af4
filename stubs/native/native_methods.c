/*
 * native_methods.c - a small stand-in for the project's missing native analysis library
 * libnative_methods.so (Java side: com.cyrolin.dsp.dspnative.NativeMethods), written from its
 * Java callers, not from the original source. The pitch estimate is handed to aubio (Debian
 * libaubio-dev; method "yin" with its confidence, see analyse()); this file then refines it with
 * a windowed least-squares sine fit, names the nearest note of the committed table, tracks the
 * level against a learned background, measures five partials and their strobe phases, and runs
 * the pitch-pipe tone generator. The reported frequency and cents are the mean of the current
 * note's estimates over the averaging time, and a new note is reported only once it has lasted
 * the minimum note time. One mutex guards all state: calls come from several threads.
 *
 * Needs libaubio-dev (apt-get install -y libaubio-dev). Build:
 *   cc -O2 -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *      native_methods.c -o libnative_methods.so -laubio -lm -lpthread
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <aubio/aubio.h>

#pragma GCC diagnostic ignored "-Wunused-parameter"

#define FN(name) Java_com_cyrolin_dsp_dspnative_NativeMethods_##name
#define LOCKED(stmt) do { pthread_mutex_lock(&lock); stmt; pthread_mutex_unlock(&lock); } while (0)

#define NUM_PARTIALS 5
#define NUM_RESULTS 100
#define QUEUE_CAP 65536        /* decimated samples kept at most */
#define MAX_WIN 16384
#define MAX_NOTES 2048
#define MAX_HARMONICS 8
#define HIST_CAP 8192          /* pitch estimates kept for averaging */
#define LEVEL_FLOOR_DB -120.0
#define BG_FLOOR_DB -90.0      /* the learned background never goes below this */
#define BG_START_DB -80.0
#define SER_MAGIC 0x44544e42   /* "DTNB" */
#define SER_VERSION 1
#define PI 3.14159265358979323846

typedef struct {
    double b0, b1, b2, a1, a2, z1, z2;
} biquad_t;

typedef struct {
    double freq;               /* at A = 440 Hz */
    int index;
} note_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct {
    /* notes and reference */
    note_t pending[MAX_NOTES], notes[MAX_NOTES];
    int npending, nnotes;
    double ref;
    /* analysis setup */
    int ready, dec, win, level, hop, dec_count;
    double fs, fsd;            /* input and decimated sample rates */
    double min_conf, selectivity, min_hz;
    aubio_pitch_t *pitch;
    fvec_t *pin, *pout;
    double wnd[MAX_WIN];       /* Blackman-Harris analysis window */
    biquad_t lp[4];            /* 8th-order Butterworth anti-alias filter */
    /* queue of decimated samples: q[0] is absolute sample qbase, q[0..done) analysed */
    float q[QUEUE_CAP];
    int qn, done, max_latency_ms, strobes;
    int64_t qbase;
    double lock_hz;
    /* averaging: estimates of the current nearest note (sample time, Hz, cents), oldest first */
    int avg_ms, min_note_ms, hist_n, cand_key, shown_key;
    double hist[HIST_CAP][3], shown[4];
    int64_t cand_start;
    /* level monitor */
    int mon_auto, active, fft_nr;
    double margin, manual_thr, hyst, bg;
    /* tone generator */
    double out_fs, w[MAX_HARMONICS], tf, tf_target, tphase, env;
    int nh, gate;
} st = {
    .ref = 440.0, .strobes = NUM_PARTIALS, .mon_auto = 1, .margin = 16.0, .manual_thr = -60.0,
    .hyst = 1.0, .bg = BG_START_DB, .out_fs = 44100.0, .w = { 1.0 }, .nh = 1
};

/* ---------------------------------------------------------------- helpers */

static double clampd(double v, double lo, double hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

static void biquad_lowpass(biquad_t *b, double fs, double fc, double q)
{
    double w0 = 2.0 * PI * fc / fs, c = cos(w0), alpha = sin(w0) / (2.0 * q), a0 = 1.0 + alpha;

    b->b0 = b->b2 = (1.0 - c) / 2.0 / a0;
    b->b1 = (1.0 - c) / a0;
    b->a1 = -2.0 * c / a0;
    b->a2 = (1.0 - alpha) / a0;
    b->z1 = b->z2 = 0.0;
}

static double biquad_run(biquad_t *b, double x)
{
    double y = b->b0 * x + b->z1;

    b->z1 = b->b1 * x - b->a1 * y + b->z2;
    b->z2 = b->b2 * x - b->a2 * y;
    return y;
}

/*
 * Windowed least-squares fit of a*cos(wt) + b*sin(wt) to x[0..n), t being the absolute sample
 * time t0 + i and w = 2*pi*f/fsd. Returns the explained (weighted) energy, which peaks at the
 * frequency of a sinusoid. amp and phase (in cycles: the phase of a reference cos(wt) against
 * the signal, falling while the signal is sharp as in the app's own single strobe) are optional.
 */
static double sine_fit(const float *x, int n, double f, double t0, double *amp, double *phase)
{
    double w = 2.0 * PI * f / st.fsd, p0 = 2.0 * PI * fmod(f * t0 / st.fsd, 1.0);
    double cr = cos(p0), ci = sin(p0), dr = cos(w), di = sin(w);
    double scc = 0, sss = 0, scs = 0, rc = 0, rs = 0, det, a, b, t;
    int i;

    for (i = 0; i < n; i++) {
        double v = st.wnd[i], vx = v * x[i];

        scc += v * cr * cr;
        sss += v * ci * ci;
        scs += v * cr * ci;
        rc += vx * cr;
        rs += vx * ci;
        t = cr * dr - ci * di;
        ci = cr * di + ci * dr;
        cr = t;
    }
    det = scc * sss - scs * scs;
    if (det <= 1e-12 * (scc + sss) * (scc + sss))
        return 0.0;
    a = (sss * rc - scs * rs) / det;
    b = (scc * rs - scs * rc) / det;
    if (amp)
        *amp = sqrt(a * a + b * b);
    if (phase) {
        t = atan2(b, a) / (2.0 * PI);
        t -= floor(t);
        *phase = t < 1.0 ? t : 0.0;
    }
    return a * rc + b * rs;
}

/*
 * Frequency in [lo, hi] that maximises the sine fit: a grid of 0.2 bin, then three rounds of
 * parabolic interpolation with steps shrinking tenfold.
 */
static double fit_peak(const float *x, double lo, double hi)
{
    double step = 0.2 * st.fsd / st.win, best = lo, bestv = -1.0;
    int i, steps;

    lo = fmax(lo, 1.0);
    if (hi <= lo)
        return lo;
    steps = (int)ceil((hi - lo) / step);
    steps = steps < 2 ? 2 : steps;
    step = (hi - lo) / steps;
    for (i = 0; i <= steps; i++) {
        double v = sine_fit(x, st.win, lo + i * step, 0.0, NULL, NULL);

        if (v > bestv) {
            bestv = v;
            best = lo + i * step;
        }
    }
    for (i = 0; i < 3; i++, step *= 0.1) {
        double l = sine_fit(x, st.win, best - step, 0.0, NULL, NULL);
        double m = sine_fit(x, st.win, best, 0.0, NULL, NULL);
        double h = sine_fit(x, st.win, best + step, 0.0, NULL, NULL);

        if (l - 2.0 * m + h < 0.0)
            best += step * clampd(0.5 * (l - h) / (l - 2.0 * m + h), -1.0, 1.0);
    }
    return best;
}

/* Relative error to allow around a yin estimate: +-30 cents, more for periods of few samples. */
static double search_width(double f)
{
    return fmax(0.0175, 0.3 * f / st.fsd);
}

/*
 * With a period of only a few samples, yin can answer a subharmonic of the tone (f/2, f/3).
 * Take the lowest multiple of its estimate that carries at least a fifth of the largest
 * amplitude among the multiples.
 */
static double fix_subharmonic(const float *x, double f0)
{
    double amp[5] = { 0 }, best = 0.0, step = 0.3 * st.fsd / st.win;
    int m, j, w, top = 0;

    for (m = 1; m <= 4 && m * f0 < 0.4 * st.fsd; m++, top++) {
        w = 2 + (int)(m * f0 * search_width(f0) / step);
        for (j = -w; j <= w; j++) {
            double a = 0.0;

            sine_fit(x, st.win, m * f0 + j * step, 0.0, &a, NULL);
            amp[m] = fmax(amp[m], a);
        }
        best = fmax(best, amp[m]);
    }
    for (m = 1; m <= top; m++)
        if (amp[m] >= 0.2 * best)
            return m * f0;
    return f0;
}

/* Nearest committed note (log distance): its index; *fnote gets its frequency at st.ref. */
static int nearest_note(double hz, double *fnote)
{
    double best = 1e300, scale = st.ref / 440.0;
    int i, pick = -1;

    if (!(hz > 0.0))
        hz = st.ref;
    for (i = 0; i < st.nnotes; i++) {
        double d = fabs(log(hz / (st.notes[i].freq * scale)));

        if (st.notes[i].freq > 0.0 && d < best) {
            best = d;
            pick = i;
        }
    }
    if (pick < 0) {
        /* no table committed: plain 12-TET, index = MIDI key */
        double key = floor(69.0 + 12.0 * log2(hz / st.ref) + 0.5);

        if (fnote)
            *fnote = st.ref * pow(2.0, (key - 69.0) / 12.0);
        return key < 0 ? 0 : (int)key;
    }
    if (fnote)
        *fnote = st.notes[pick].freq * scale;
    return st.notes[pick].index < 0 ? 0 : st.notes[pick].index;
}

static void free_analysis(void)
{
    if (st.pitch)
        del_aubio_pitch(st.pitch);
    if (st.pin)
        del_fvec(st.pin);
    if (st.pout)
        del_fvec(st.pout);
    st.pitch = NULL;
    st.pin = st.pout = NULL;
    st.ready = 0;
}

/* ---------------------------------------------------------------- analysis */

/* Level of the newest hop x[0..hop), background, threshold and activity: slots 0-4. */
static void update_level(const float *x, double dt, double *f)
{
    double ms = 0.0, lvl, thr;
    int i;

    for (i = 0; i < st.hop; i++)
        ms += (double)x[i] * x[i];
    ms /= st.hop;
    /* dBFS referred to a sine: a full-scale sine reads 0 */
    lvl = ms > 0.0 ? clampd(10.0 * log10(2.0 * ms), LEVEL_FLOOR_DB, 20.0) : LEVEL_FLOOR_DB;

    /* the background falls fast and rises slowly (very slowly while a signal is active) */
    if (lvl < st.bg)
        st.bg += (lvl - st.bg) * fmin(1.0, dt / 0.3);
    else
        st.bg += fmin(lvl - st.bg, (st.active ? 0.1 : 2.0) * dt);
    st.bg = clampd(st.bg, BG_FLOOR_DB, 0.0);

    thr = st.mon_auto ? st.bg + st.margin : st.manual_thr;
    st.active = st.active ? lvl >= thr - st.hyst : lvl > thr;
    f[0] = 1.0;
    f[1] = lvl;
    f[2] = thr;
    f[3] = st.bg;
    f[4] = st.active ? 1.0 : 0.0;
}

/*
 * Fill slots 5 and 9-12 from the estimate f0 at sample time t: the mean frequency and cents of
 * the nearest note's estimates over the last avg_ms (started again when the nearest note
 * changes). A new note is reported once it has lasted min_note_ms; until then the previous
 * report stands (nothing, if there was none). Returns the frequency of f0's nearest note.
 */
static double report_note(double f0, int64_t t, double *f)
{
    double fnote, sf = 0.0, sc = 0.0;
    int i, key = nearest_note(f0, &fnote), keep = 0;

    if (key != st.cand_key || st.hist_n == 0) {
        st.cand_key = key;
        st.cand_start = t;
        st.hist_n = 0;
    }
    if (st.hist_n == HIST_CAP)
        memmove(st.hist, st.hist + 1, --st.hist_n * sizeof(st.hist[0]));
    st.hist[st.hist_n][0] = (double)t;
    st.hist[st.hist_n][1] = f0;
    st.hist[st.hist_n++][2] = 1200.0 * log2(f0 / fnote);
    while (keep < st.hist_n - 1 && st.hist[keep][0] <= t - st.avg_ms * st.fsd / 1000.0)
        keep++;
    memmove(st.hist, st.hist + keep, (st.hist_n -= keep) * sizeof(st.hist[0]));
    for (i = 0; i < st.hist_n; i++) {
        sf += st.hist[i][1];
        sc += st.hist[i][2];
    }
    if (key == st.shown_key || t - st.cand_start >= st.min_note_ms * st.fsd / 1000.0) {
        st.shown_key = key;
        st.shown[0] = sc / st.hist_n;
        st.shown[1] = sf / st.hist_n;
        st.shown[2] = key;
        st.shown[3] = fnote;
    }
    if (st.shown_key >= 0) {
        f[5] = 1.0;
        memcpy(f + 9, st.shown, sizeof(st.shown));
    }
    return fnote;
}

/*
 * Analyse one window x[0..win) whose first sample is absolute sample t0, and fill f. aubio's
 * "yinfft" in Debian's aubio 0.4.9 reports confidence 0 and wrong octaves at the decimated
 * rates (8-11 kHz) used here, so the estimate comes from aubio's "yin", which gives a reliable
 * confidence; its subharmonic answers for short periods are corrected by fix_subharmonic.
 */
static void analyse(const float *x, int64_t t0, double *f)
{
    double f0, conf, fnote, lo, hi, amp0 = 0.0, bin = st.fsd / st.win;
    int i, k;

    update_level(x + st.win - st.hop, st.hop / st.fsd, f);
    for (i = 21; i < 21 + 5 * NUM_PARTIALS; i++)
        f[i] = 0.0;
    if (!st.active)
        return;

    for (i = 0; i < st.win; i++)
        st.pin->data[i] = (smpl_t)x[i];
    aubio_pitch_do(st.pitch, st.pin, st.pout);
    f0 = st.pout->data[0];
    conf = aubio_pitch_get_confidence(st.pitch);
    if (st.lock_hz > 0.0) {
        /* locked: only look near the lock frequency, whatever aubio found elsewhere */
        double span = pow(2.0, st.selectivity / 1200.0);

        lo = st.lock_hz / span;
        hi = st.lock_hz * span;
    } else {
        if (conf < st.min_conf || f0 < st.min_hz * 0.97 || f0 > 0.4 * st.fsd)
            return;
        if (f0 > st.fsd / 20.0)
            f0 = fix_subharmonic(x, f0);
        lo = fmin(f0 * (1.0 - search_width(f0)), f0 - 0.6 * bin);
        hi = fmax(f0 * (1.0 + search_width(f0)), f0 + 0.6 * bin);
    }
    f0 = fit_peak(x, lo, fmin(hi, 0.45 * st.fsd));

    fnote = report_note(f0, t0 + st.win, f);

    for (k = 0; k < NUM_PARTIALS; k++) {
        double *p = f + 21 + 5 * k, c = (k + 1) * f0, fk = c, amp = 0.0, ph = 0.0;

        if (c > 0.4 * st.fsd)
            break;
        if (k > 0)
            fk = fit_peak(x, fmin(c * 0.9715, c - 0.6 * bin), fmax(c * 1.0293, c + 0.6 * bin));
        sine_fit(x, st.win, fk, 0.0, &amp, NULL);
        if (k == 0)
            amp0 = amp;
        else if (amp < 0.001 * amp0)
            fk = c;            /* nothing there: report the nominal harmonic */
        if (k < st.strobes)
            sine_fit(x, st.win, (k + 1) * fnote, (double)t0, NULL, &ph);
        p[0] = 1200.0 * log2(fk / ((k + 1) * fnote));
        p[1] = fk;
        p[2] = amp;
        p[4] = ph;
    }
}

/* ---------------------------------------------------------------- setup and audio */

JNIEXPORT void JNICALL FN(DaTunerNativeLoad)(JNIEnv *env, jclass cls)
{
    LOCKED(if (!(st.ref > 0.0)) st.ref = 440.0);
}

/* Arguments by position: fs, refFreq, decimation, blockSize, level, averagingMs,
 * minStrengthPct, selectivityCents, minDetectHz, minAveragedNoteMs. fs <= 0 shuts down. */
JNIEXPORT jint JNICALL FN(DaTunerNativeInit)(JNIEnv *env, jclass cls, jdouble fs, jdouble ref,
        jint dec, jint block, jint level, jint averaging_ms, jdouble min_strength_pct,
        jdouble selectivity_cents, jdouble min_detect_hz, jint min_averaged_ms)
{
    static const double qs[4] = { 0.5098, 0.6013, 0.9000, 2.5629 };
    int i, res = 0;

    pthread_mutex_lock(&lock);
    free_analysis();
    if (fs > 0.0) {
        st.fs = fs;
        st.dec = dec < 1 ? 1 : dec;
        st.fsd = fs / st.dec;
        st.win = block >= 64 && block <= MAX_WIN ? block : 1024;
        st.level = level >= 1 && level <= 64 ? level : 4;
        st.hop = st.win / st.level > 0 ? st.win / st.level : 1;
        if (ref > 0.0)
            st.ref = ref;
        st.min_conf = clampd(min_strength_pct / 100.0, 0.0, 0.95);
        st.selectivity = selectivity_cents > 0.0 ? clampd(selectivity_cents, 10.0, 600.0) : 50.0;
        st.min_hz = min_detect_hz > 0.0 ? min_detect_hz : 20.0;
        st.avg_ms = averaging_ms > 0 ? averaging_ms : 0;
        st.min_note_ms = min_averaged_ms > 0 ? min_averaged_ms : 0;
        st.hist_n = 0;
        st.shown_key = -1;
        for (i = 0; i < 4; i++)
            biquad_lowpass(&st.lp[i], fs, 0.4 * st.fsd, qs[i]);
        st.dec_count = st.qn = st.done = st.active = 0;
        st.qbase = 0;
        st.bg = BG_START_DB;
        /* hop = window: every call analyses a whole window of ours, so aubio keeps no state */
        st.pitch = new_aubio_pitch("yin", st.win, st.win, (uint_t)lrint(st.fsd));
        st.pin = new_fvec(st.win);
        st.pout = new_fvec(1);
        if (st.pitch && st.pin && st.pout) {
            for (i = 0; i < st.win; i++) {
                double p = 2.0 * PI * (i + 0.5) / st.win;

                st.wnd[i] = 0.35875 - 0.48829 * cos(p) + 0.14128 * cos(2 * p)
                        - 0.01168 * cos(3 * p);
            }
            aubio_pitch_set_unit(st.pitch, "Hz");
            aubio_pitch_set_silence(st.pitch, -100.0);   /* the level monitor gates instead */
            st.ready = 1;
        } else {
            free_analysis();
            res = -1;
        }
    }
    pthread_mutex_unlock(&lock);
    return res;
}

/* Low-pass, decimate and queue mono samples in [-1, 1). */
JNIEXPORT jint JNICALL FN(DaTunerNativeSendAudioFloat)(JNIEnv *env, jclass cls, jfloatArray arr,
        jint n)
{
    jfloat *x;
    int i, j;

    if (!arr || n <= 0)
        return 0;
    if (n > (*env)->GetArrayLength(env, arr))
        n = (*env)->GetArrayLength(env, arr);
    if (!(x = (*env)->GetFloatArrayElements(env, arr, NULL)))
        return 0;
    pthread_mutex_lock(&lock);
    for (i = 0; st.ready && i < n; i++) {
        double v = x[i];

        for (j = 0; st.dec > 1 && j < 4; j++)
            v = biquad_run(&st.lp[j], v);
        if (++st.dec_count < st.dec)
            continue;
        st.dec_count = 0;
        if (st.qn == QUEUE_CAP) {
            /* nobody polls: forget the older half */
            int drop = QUEUE_CAP / 2;

            memmove(st.q, st.q + drop, (QUEUE_CAP - drop) * sizeof(float));
            st.qn -= drop;
            st.qbase += drop;
            st.done = st.done > drop ? st.done - drop : 0;
        }
        st.q[st.qn++] = (float)v;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseFloatArrayElements(env, arr, x, JNI_ABORT);
    return n;
}

JNIEXPORT jboolean JNICALL FN(DaTunerNativePollPrepare)(JNIEnv *env, jclass cls)
{
    jboolean r;

    LOCKED(r = st.ready ? JNI_TRUE : JNI_FALSE);
    return r;
}

/* Analyse every complete hop; fill f only if something was analysed; return the samples left. */
JNIEXPORT jint JNICALL FN(DaTunerNativePollProcess)(JNIEnv *env, jclass cls, jint now_ms,
        jdoubleArray arr)
{
    double f[NUM_RESULTS];
    int len, left, analysed = 0;

    if (!arr || (len = (*env)->GetArrayLength(env, arr)) < 21 + 5 * NUM_PARTIALS)
        return 0;
    len = len > NUM_RESULTS ? NUM_RESULTS : len;
    (*env)->GetDoubleArrayRegion(env, arr, 0, len, f);
    pthread_mutex_lock(&lock);
    if (!st.ready) {
        pthread_mutex_unlock(&lock);
        return 0;
    }
    if (st.max_latency_ms > 0) {
        /* skip the hops older than the allowed latency */
        int keep = (int)(st.max_latency_ms * st.fsd / 1000.0);

        keep = keep < st.hop ? st.hop : keep;
        if (st.qn - st.done > keep)
            st.done = st.qn - keep;
    }
    while (st.qn - st.done >= st.hop) {
        int end = st.done + st.hop;

        if (end >= st.win) {
            analyse(st.q + end - st.win, st.qbase + end - st.win, f);
            analysed = 1;
        }
        st.done = end;
    }
    if (st.done > st.win) {
        int drop = st.done - st.win;

        memmove(st.q, st.q + drop, (st.qn - drop) * sizeof(float));
        st.qn -= drop;
        st.done -= drop;
        st.qbase += drop;
    }
    left = st.qn - st.done;
    pthread_mutex_unlock(&lock);
    if (analysed)
        (*env)->SetDoubleArrayRegion(env, arr, 0, len, f);
    return left;
}

/* ---------------------------------------------------------------- level monitor */

/* (auto, autoMarginDb, manualThresholdDbfs, hysteresisDb, -1, -1, 0.7, 6.0): the learned
 * background is kept, since SignalInterpreter calls Deserialize before this. */
JNIEXPORT jint JNICALL FN(DaTunerNativeInitDbMonitor)(JNIEnv *env, jclass cls, jboolean automatic,
        jdouble margin_db, jdouble manual_dbfs, jdouble hyst_db, jdouble r2_upper, jdouble r2_width,
        jdouble smoothing, jdouble r4_upper)
{
    pthread_mutex_lock(&lock);
    st.mon_auto = automatic ? 1 : 0;
    st.margin = margin_db;
    st.manual_thr = manual_dbfs;
    st.hyst = hyst_db > 0.0 ? hyst_db : 0.0;
    st.active = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(DaTunerNativeChangeThreshold)(JNIEnv *env, jclass cls, jboolean automatic,
        jdouble margin_db, jdouble manual_dbfs)
{
    LOCKED(st.mon_auto = automatic ? 1 : 0; st.margin = margin_db; st.manual_thr = manual_dbfs);
    return 0;
}

JNIEXPORT void JNICALL FN(DaTunerUseFftNrTrigger)(JNIEnv *env, jclass cls, jboolean use)
{
    LOCKED(st.fft_nr = use ? 1 : 0);
}

/* Saves {marker, version, background in mdB, check}; returns the number of ints written. */
JNIEXPORT jint JNICALL FN(DaTunerNativeSerialize)(JNIEnv *env, jclass cls, jintArray arr, jint n)
{
    jint v[4] = { SER_MAGIC, SER_VERSION, 0, 0 };

    if (!arr || n < 4 || (*env)->GetArrayLength(env, arr) < 4)
        return 0;
    LOCKED(v[2] = (jint)lrint(st.bg * 1000.0));
    v[3] = v[2] ^ SER_MAGIC;
    (*env)->SetIntArrayRegion(env, arr, 0, 4, v);
    return 4;
}

JNIEXPORT void JNICALL FN(DaTunerNativeDeserialize)(JNIEnv *env, jclass cls, jintArray arr)
{
    jint v[4];

    if (!arr || (*env)->GetArrayLength(env, arr) < 4)
        return;
    (*env)->GetIntArrayRegion(env, arr, 0, 4, v);
    if (v[0] == SER_MAGIC && v[1] == SER_VERSION && v[3] == (v[2] ^ SER_MAGIC))
        LOCKED(st.bg = clampd(v[2] / 1000.0, BG_FLOOR_DB, 0.0));
}

/* ---------------------------------------------------------------- notes and reference */

/* Per note: {frequency at A = 440, pitch class, octave, 1, index}; gathered until Commit. */
JNIEXPORT jboolean JNICALL FN(DaTunerAddInstrumentNotes)(JNIEnv *env, jclass cls, jdoubleArray arr,
        jint stride, jint count)
{
    jdouble *v;
    int i;

    if (!arr || stride < 1 || count < 1)
        return JNI_FALSE;
    if (count > (*env)->GetArrayLength(env, arr) / stride)
        count = (*env)->GetArrayLength(env, arr) / stride;
    if (!(v = (*env)->GetDoubleArrayElements(env, arr, NULL)))
        return JNI_FALSE;
    pthread_mutex_lock(&lock);
    for (i = 0; i < count && st.npending < MAX_NOTES; i++, st.npending++) {
        st.pending[st.npending].freq = v[i * stride];
        st.pending[st.npending].index = stride > 4 ? (int)lrint(v[i * stride + 4]) : st.npending;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseDoubleArrayElements(env, arr, v, JNI_ABORT);
    return i == count ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(DaTunerCommitInstrumentNotes)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    memcpy(st.notes, st.pending, st.npending * sizeof(note_t));
    st.nnotes = st.npending;
    st.npending = 0;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(DaTunerChangeRefFreq)(JNIEnv *env, jclass cls, jdouble hz)
{
    if (!(hz > 0.0))
        return JNI_FALSE;
    LOCKED(st.ref = hz);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(DaTunerGetNearestNoteKey)(JNIEnv *env, jclass cls, jdouble hz)
{
    int key;

    LOCKED(key = nearest_note(hz, NULL));
    return key;
}

/* ---------------------------------------------------------------- lock, speed and strobes */

JNIEXPORT jboolean JNICALL FN(DaTunerConfigureIirLock)(JNIEnv *env, jclass cls, jdouble hz,
        jint order, jdouble ringing)
{
    LOCKED(st.lock_hz = order > 0 && hz > 0.0 ? hz : 0.0);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(DaTunerChangeOversampling)(JNIEnv *env, jclass cls, jint level)
{
    if (level < 1 || level > 64)
        return;
    LOCKED(st.level = level; if (st.win > 0) st.hop = st.win / level > 0 ? st.win / level : 1);
}

JNIEXPORT jboolean JNICALL FN(DaTunerChangeMaxLatency)(JNIEnv *env, jclass cls, jint ms)
{
    LOCKED(st.max_latency_ms = ms > 0 ? ms : 0);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(DaTunerEnableStrobes)(JNIEnv *env, jclass cls, jint n)
{
    LOCKED(st.strobes = n < 0 ? 0 : (n > NUM_PARTIALS ? NUM_PARTIALS : n));
}

/* ---------------------------------------------------------------- tone generator */

JNIEXPORT void JNICALL FN(DaTunerPcmGenInitFsOut)(JNIEnv *env, jclass cls, jdouble fs)
{
    if (fs > 0.0)
        LOCKED(st.out_fs = fs);
}

/* Amplitude weights of harmonics 1..n. */
JNIEXPORT void JNICALL FN(DaTunerPcmGenInitNumHarmonics)(JNIEnv *env, jclass cls, jdoubleArray arr,
        jint n)
{
    double w[MAX_HARMONICS] = { 1.0 };
    int i;

    n = arr && n > (*env)->GetArrayLength(env, arr) ? (*env)->GetArrayLength(env, arr) : n;
    n = n > MAX_HARMONICS ? MAX_HARMONICS : n;
    if (arr && n >= 1)
        (*env)->GetDoubleArrayRegion(env, arr, 0, n, w);
    else
        n = 1;
    pthread_mutex_lock(&lock);
    for (i = 0; i < MAX_HARMONICS; i++)
        st.w[i] = i < n ? w[i] : 0.0;
    st.nh = n;
    pthread_mutex_unlock(&lock);
}

/* Start, or glide to hz with a continuous phase when already sounding. */
JNIEXPORT void JNICALL FN(DaTunerPcmGenStart)(JNIEnv *env, jclass cls, jdouble hz)
{
    pthread_mutex_lock(&lock);
    if (hz > 0.0) {
        if (!st.gate && st.env <= 0.0)
            st.tf = hz;
        st.tf_target = hz;
    }
    st.gate = hz > 0.0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(DaTunerPcmGenStop)(JNIEnv *env, jclass cls)
{
    LOCKED(st.gate = 0);
}

/* Write 16-bit samples to buf[valid .. valid+requested); true while playing or ramping down. */
JNIEXPORT jboolean JNICALL FN(DaTunerPcmGen)(JNIEnv *env, jclass cls, jshortArray arr, jint valid,
        jint requested)
{
    jshort out[512];
    double glide, ramp;
    int i, h, n, pos = valid, end, sounding;

    if (!arr || valid < 0 || requested <= 0)
        return JNI_FALSE;
    end = (*env)->GetArrayLength(env, arr);
    end = requested < end - valid ? valid + requested : end;
    /* 5 ms fade in and out, 30 ms glide */
    LOCKED(sounding = st.gate || st.env > 0.0; ramp = 200.0 / st.out_fs;
           glide = 1.0 - exp(-1.0 / (0.03 * st.out_fs)));
    for (; pos < end; pos += n) {
        n = end - pos < 512 ? end - pos : 512;
        pthread_mutex_lock(&lock);
        for (i = 0; i < n; i++) {
            double s = 0.0, norm = 0.0;

            st.env = st.gate ? fmin(1.0, st.env + ramp) : fmax(0.0, st.env - ramp);
            st.tf += (st.tf_target - st.tf) * glide;
            st.tphase += st.tf / st.out_fs;
            st.tphase -= floor(st.tphase);
            for (h = 0; st.env > 0.0 && h < st.nh; h++) {
                norm += fabs(st.w[h]);
                if ((h + 1) * st.tf < 0.5 * st.out_fs)
                    s += st.w[h] * sin(2.0 * PI * (h + 1) * st.tphase);
            }
            out[i] = norm > 0.0 ? (jshort)lrint(0.5 * 32767.0 * st.env * s / norm) : 0;
        }
        pthread_mutex_unlock(&lock);
        (*env)->SetShortArrayRegion(env, arr, pos, n, out);
    }
    return sounding ? JNI_TRUE : JNI_FALSE;
}
