/*
 * J2Kalman.c - native part of com.alravio.aefis.J2Kalman (library "J2Kalman").
 *
 * Tracker: error-state extended Kalman filter of attitude. Nominal state: quaternion
 *   body->NED and gyro bias; error state (6): attitude error (body frame), bias error.
 *   Predict integrates the gyro rates; Update corrects with the accelerometer's gravity
 *   direction (turn-compensated with the given speed) and with the magnetic heading.
 * Compass: tilt-compensated heading of m = Q (raw - offset); the calibration fits an
 *   axis-aligned ellipsoid to raw samples collected while the device is rotated.
 *
 * Frames: body x forward, y right, z down; navigation frame north-east-down.
 * All JNI calls come from one thread, so the state lives in static variables.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define PI   3.14159265358979323846
#define DEG  (PI / 180.0)
#define GRAV 9.80665

static double sq(double a) { return a * a; }
static double clampd(double a, double lo, double hi) { return a < lo ? lo : (a > hi ? hi : a); }
static double norm3(const double a[3]) { return sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]); }

/* Cross product c = a x b */
static void cross(const double a[3], const double b[3], double c[3])
{
    c[0] = a[1] * b[2] - a[2] * b[1];
    c[1] = a[2] * b[0] - a[0] * b[2];
    c[2] = a[0] * b[1] - a[1] * b[0];
}

/* C = A B' for 6x6 matrices (C must not alias A or B) */
static void mul_abt(double A[6][6], double B[6][6], double C[6][6])
{
    int i, j, k;
    for (i = 0; i < 6; i++)
        for (j = 0; j < 6; j++)
            for (C[i][j] = 0, k = 0; k < 6; k++)
                C[i][j] += A[i][k] * B[j][k];
}

/* Return a Java float[] holding n values (NULL with a pending exception on failure) */
static jfloatArray to_java(JNIEnv *env, const float *v, int n)
{
    jfloatArray a = (*env)->NewFloatArray(env, n);
    if (a != NULL)
        (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    return a;
}

/* ============================ attitude tracker ============================ */

#define T_ARW       0.003          /* gyro angle random walk, rad/s/sqrt(Hz) */
#define T_BRW       5e-5           /* gyro bias random walk, rad/s/sqrt(s) */
#define T_BMAX      0.05           /* limit of the bias estimate, rad/s */
#define T_ACC_SD    3.0            /* accelerometer noise, normal mode, m/s^2 */
#define T_ACC_FAST  0.3            /* accelerometer noise in fastmode, m/s^2 */
#define T_FAST_Q    0.02           /* extra attitude noise per fastmode update, rad */
#define T_HDG_SD    (10.0 * DEG)   /* compass heading noise, rad */
#define T_VMIN      3.0            /* speed above which turns are compensated, m/s */
#define T_VTYP      30.0           /* assumed speed for the noise of uncompensated turns, m/s */
#define T_WLEARN    0.05           /* bias is learnt only below this measured rate, rad/s */

static int    t_aligned;           /* 0: roll/pitch not yet taken from the accelerometer */
static double t_dtnom = 0.02;      /* nominal update period, s */
static double t_q[4] = {1, 0, 0, 0}; /* attitude quaternion body->NED (w, x, y, z) */
static double t_b[3];              /* gyro bias, rad/s */
static double t_w[3];              /* last bias-corrected body rate, rad/s */
static double t_wraw;              /* magnitude of the last measured rate, rad/s */
static double t_P[6][6];           /* covariance of the error state */
static double t_dx[6];             /* error estimate gathered during one update */

/* Direction cosine matrix body->NED of quaternion q */
static void quat_dcm(const double q[4], double R[3][3])
{
    double w = q[0], x = q[1], y = q[2], z = q[3];
    R[0][0] = 1 - 2 * (y * y + z * z); R[0][1] = 2 * (x * y - w * z); R[0][2] = 2 * (x * z + w * y);
    R[1][0] = 2 * (x * y + w * z); R[1][1] = 1 - 2 * (x * x + z * z); R[1][2] = 2 * (y * z - w * x);
    R[2][0] = 2 * (x * z - w * y); R[2][1] = 2 * (y * z + w * x); R[2][2] = 1 - 2 * (x * x + y * y);
}

/* ZYX Euler angles (aerospace signs) of quaternion q */
static void quat_euler(const double q[4], double *phi, double *theta, double *psi)
{
    double w = q[0], x = q[1], y = q[2], z = q[3];
    *phi = atan2(2 * (y * z + w * x), 1 - 2 * (x * x + y * y));
    *theta = asin(clampd(2 * (w * y - x * z), -1, 1));
    *psi = atan2(2 * (x * y + w * z), 1 - 2 * (y * y + z * z));
}

/* q = q * exp(v/2): rotate by the body-frame rotation vector v, then renormalise */
static void quat_rotate(double q[4], const double v[3])
{
    double a = norm3(v), s = a > 1e-12 ? sin(a / 2) / a : 0.5, d[4], r[4], n;
    int i;
    d[0] = cos(a / 2); d[1] = v[0] * s; d[2] = v[1] * s; d[3] = v[2] * s;
    r[0] = q[0] * d[0] - q[1] * d[1] - q[2] * d[2] - q[3] * d[3];
    r[1] = q[0] * d[1] + q[1] * d[0] + q[2] * d[3] - q[3] * d[2];
    r[2] = q[0] * d[2] - q[1] * d[3] + q[2] * d[0] + q[3] * d[1];
    r[3] = q[0] * d[3] + q[1] * d[2] - q[2] * d[1] + q[3] * d[0];
    n = sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2] + r[3] * r[3]);
    for (i = 0; i < 4; i++)
        q[i] = r[i] / n;
}

/* Reset covariance: attitude sd att (rad), yaw sd yaw (rad, body z), bias sd 0.005 rad/s */
static void t_reset_cov(double att, double yaw)
{
    int i;
    memset(t_P, 0, sizeof t_P);
    for (i = 0; i < 3; i++) {
        t_P[i][i] = sq(att);
        t_P[3 + i][3 + i] = sq(0.005);
    }
    t_P[2][2] = sq(yaw);
}

/* Reset the whole tracker to level, heading north, unaligned */
static void t_reset(void)
{
    t_q[0] = 1; t_q[1] = t_q[2] = t_q[3] = 0;
    memset(t_b, 0, sizeof t_b);
    memset(t_w, 0, sizeof t_w);
    t_wraw = 0;
    t_reset_cov(0.5, PI);
    t_aligned = 0;
}

/* Scalar measurement with sensitivity h, innovation y (against the prior) and variance r:
   adds the Kalman correction to t_dx and shrinks t_P */
static void t_scalar(const double h[6], double y, double r)
{
    double ph[6], s = r;
    int i, j;
    for (i = 0; i < 6; i++) {
        for (ph[i] = 0, j = 0; j < 6; j++)
            ph[i] += t_P[i][j] * h[j];
        s += h[i] * ph[i];
        y -= h[i] * t_dx[i];
    }
    for (i = 0; i < 6; i++) {
        t_dx[i] += ph[i] / s * y;
        for (j = 0; j < 6; j++)
            t_P[i][j] -= ph[i] * ph[j] / s;
    }
}

/* Move t_dx into the nominal state, keep t_P symmetric, recover from numeric failure */
static void t_apply(void)
{
    int i, j;
    quat_rotate(t_q, t_dx);
    for (i = 0; i < 3; i++)
        t_b[i] = clampd(t_b[i] + t_dx[3 + i], -T_BMAX, T_BMAX);
    memset(t_dx, 0, sizeof t_dx);
    for (i = 0; i < 6; i++) {
        for (j = 0; j < i; j++)
            t_P[i][j] = t_P[j][i] = 0.5 * (t_P[i][j] + t_P[j][i]);
        if (!(t_P[i][i] > 1e-12))
            t_P[i][i] = 1e-12;
    }
    if (!isfinite(t_q[0] + t_q[1] + t_q[2] + t_q[3]))
        t_reset();
}

JNIEXPORT void JNICALL Java_com_alravio_aefis_J2Kalman_CtrackerInit(JNIEnv *env, jclass cls, jfloat dt)
{
    if (dt > 0.001f && dt < 1.0f)
        t_dtnom = dt;
    t_reset();
}

/* Java passes dt (s) first, then the body rates p, q, r (rad/s) */
JNIEXPORT void JNICALL Java_com_alravio_aefis_J2Kalman_CtrackerPredict(JNIEnv *env, jclass cls,
        jfloat dt, jfloat p, jfloat q, jfloat r)
{
    double w[3], v[3], Phi[6][6], A[6][6], h;
    int i;
    if (!(dt > 0) || !isfinite(dt) || !isfinite(p) || !isfinite(q) || !isfinite(r))
        return;
    h = dt > 0.25f ? 0.25 : dt;

    /* integrate the bias-corrected rates */
    w[0] = p - t_b[0]; w[1] = q - t_b[1]; w[2] = r - t_b[2];
    for (i = 0; i < 3; i++) {
        t_w[i] = w[i];
        v[i] = w[i] * h;
    }
    t_wraw = sqrt(sq(p) + sq(q) + sq(r));
    quat_rotate(t_q, v);

    /* transition of the error state: Phi = I + F h, F = [[-[w]x, -I], [0, 0]] */
    memset(Phi, 0, sizeof Phi);
    for (i = 0; i < 6; i++)
        Phi[i][i] = 1;
    Phi[0][1] = w[2] * h;  Phi[0][2] = -w[1] * h;
    Phi[1][0] = -w[2] * h; Phi[1][2] = w[0] * h;
    Phi[2][0] = w[1] * h;  Phi[2][1] = -w[0] * h;
    for (i = 0; i < 3; i++)
        Phi[i][3 + i] = -h;

    /* P = Phi P Phi' + Q (P is symmetric, so Phi P = Phi P') */
    mul_abt(Phi, t_P, A);
    mul_abt(A, Phi, t_P);
    for (i = 0; i < 3; i++) {
        t_P[i][i] += sq(T_ARW) * h;
        t_P[3 + i][3 + i] += sq(T_BRW) * h;
    }
}

/* Arguments by position: dt (s), fastmode, specific force
   ax, ay, az (m/s^2), GPS live, latitude, longitude, altitude, GPS ground speed, airspeed
   live, horizontal speed (m/s), compass live, magnetic heading (deg) */
JNIEXPORT void JNICALL Java_com_alravio_aefis_J2Kalman_CtrackerUpdate(JNIEnv *env, jclass cls,
        jfloat dt, jint fast, jfloat ax, jfloat ay, jfloat az,
        jint gps_ok, jfloat lat, jfloat lon, jfloat alt, jfloat gs,
        jint air_ok, jfloat speed, jint hdg_ok, jfloat hdg)
{
    double f[3], c[3] = {0, 0, 0}, R[3][3], g0[3], h[6] = {0, 0, 0, 0, 0, 0};
    double fn, V, r, phi, theta, psi;
    int i, k, use_acc, use_hdg;
    f[0] = ax; f[1] = ay; f[2] = az;
    fn = norm3(f);
    use_acc = isfinite(fn) && fn > 0.5 * GRAV && fn < 2.0 * GRAV;
    use_hdg = hdg_ok && isfinite(hdg);

    /* first usable sample: coarse alignment of roll/pitch (and yaw from the compass);
       the quaternion is built as yaw, then pitch, then roll (ZYX) */
    if (!t_aligned) {
        double vz[3] = {0, 0, 0}, vy[3] = {0, 0, 0}, vx[3] = {0, 0, 0};
        if (!use_acc)
            return;
        quat_euler(t_q, &phi, &theta, &psi);
        vz[2] = use_hdg ? hdg * DEG : psi;
        vy[1] = atan2(f[0], sqrt(f[1] * f[1] + f[2] * f[2]));
        vx[0] = atan2(-f[1], -f[2]);
        t_q[0] = 1; t_q[1] = t_q[2] = t_q[3] = 0;
        quat_rotate(t_q, vz);
        quat_rotate(t_q, vy);
        quat_rotate(t_q, vx);
        t_reset_cov(0.05, use_hdg ? 0.2 : PI);
        t_aligned = 1;
        return;
    }
    memset(t_dx, 0, sizeof t_dx);
    quat_dcm(t_q, R);

    if (use_acc) {
        /* centripetal part of the specific force, w x (V,0,0), with the given speed */
        V = (gps_ok || air_ok) && isfinite(speed) && speed > T_VMIN && speed < 200 ? speed : 0;
        c[1] = t_w[2] * V;
        c[2] = -t_w[1] * V;

        /* gravity part predicted from the attitude: g0 = R' (0,0,-g) */
        for (i = 0; i < 3; i++)
            g0[i] = -GRAV * R[2][i];

        /* noise: tighter in fastmode; looser when |f| differs from g, when turning
           without a known speed, or when updates are sparse */
        r = sq(fast ? T_ACC_FAST : T_ACC_SD) + 4 * sq(fn - GRAV);
        if (V == 0)
            r += sq(T_VTYP * norm3(t_w));
        if (dt > 0)
            r *= t_dtnom / clampd(dt, 0.005, 0.1);
        /* fastmode widens the attitude; fastmode or rotation decouples it from the bias,
           so the accelerometer corrects the attitude without disturbing the bias */
        for (i = 0; i < 3; i++) {
            if (fast)
                t_P[i][i] += sq(T_FAST_Q);
            for (k = 3; k < 6 && (fast || t_wraw > T_WLEARN); k++)
                t_P[i][k] = t_P[k][i] = 0;
        }

        /* one scalar update per axis: f_i = g0_i + (e_i x g0) . dtheta */
        for (i = 0; i < 3; i++) {
            double e[3] = {i == 0, i == 1, i == 2};
            cross(e, g0, h);
            t_scalar(h, f[i] - c[i] - g0[i], r);
        }
    }

    /* yaw from the magnetic heading; the NED sensitivity (cos psi tan theta,
       sin psi tan theta, 1) is mapped to the body-frame error through R */
    if (use_hdg) {
        quat_euler(t_q, &phi, &theta, &psi);
        if (cos(theta) > 0.3) {
            double a = cos(psi) * tan(theta), b = sin(psi) * tan(theta);
            for (i = 0; i < 3; i++)
                h[i] = a * R[0][i] + b * R[1][i] + R[2][i];
            t_scalar(h, remainder(hdg * DEG - psi, 2 * PI), sq(T_HDG_SD));
        }
    }
    t_apply();
}

/* [roll, pitch, yaw] in radians, app convention: (-phi, -theta, -psi) */
JNIEXPORT jfloatArray JNICALL Java_com_alravio_aefis_J2Kalman_CtrackerGetState(JNIEnv *env, jclass cls)
{
    double phi, theta, psi;
    float v[3];
    quat_euler(t_q, &phi, &theta, &psi);
    v[0] = (float)-phi; v[1] = (float)-theta; v[2] = (float)-psi;
    return to_java(env, v, 3);
}

/* ================================ compass ================================ */

/* calibration status codes, as in J2Kalman.java */
enum { C_FEWDATA = -1, C_WEAK = -2, C_DIST = -3, C_ERRORHIGH = -4,
       C_NONE = 1, C_FINISHED = 2, C_OK = 3, C_CALIBRATING = 4 };

#define C_MAXN     150     /* sample buffer size */
#define C_MINN     30      /* distinct samples needed for the fit */
#define C_SEP      2.0     /* min distance between stored samples, uT ... */
#define C_SEPREL   0.12    /* ... or this fraction of the sample spread if larger */
#define C_BINS     13      /* occupied direction bins (of 26) needed for the fit */
#define C_MAXSTEPS 600     /* give up after this many steps (>= 60 s) */
#define C_STALL    150     /* ... or this many steps without a new sample (>= 15 s) */
#define C_RMIN     10.0    /* weakest plausible field, uT */
#define C_RMAX     100.0   /* strongest plausible field, uT */
#define C_AXRATIO  1.6     /* max ratio of the fitted ellipsoid axes */
#define C_RESMAX   0.08    /* max rms radial residual, relative to the radius */

static float  c_par[12];                /* as set: offset x,y,z; matrix row-major */
static double c_off[3];                 /* correction in use: m = c_mat (raw - c_off) */
static double c_mat[3][3] = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
static int    c_cal;                    /* 1 while collecting samples */
static int    c_next;                   /* status to report on the next step, 0: none */
static double c_s[C_MAXN][3];           /* collected raw samples */
static int    c_n, c_steps, c_idle;     /* sample count, steps, steps since last sample */
static int    c_pct;                    /* progress, 0..100 */
static double c_spread;                 /* rms distance of the samples from their mean, uT */
static double c_head;                   /* last heading, deg */

/* Derive the correction from c_par; a zero (or invalid) matrix means identity */
static void c_apply(void)
{
    int i, zero = 1, bad = 0;
    for (i = 0; i < 12; i++) {
        if (!isfinite(c_par[i]))
            bad = 1;
        if (i >= 3 && c_par[i] != 0)
            zero = 0;
    }
    for (i = 0; i < 9; i++)
        c_mat[i / 3][i % 3] = (zero || bad) ? (i % 4 == 0) : c_par[3 + i];
    for (i = 0; i < 3; i++)
        c_off[i] = bad ? 0 : c_par[i];
}

/* Solve A x = b (n <= 6, A symmetric positive definite) by Gaussian elimination;
   x in b; 0 if (nearly) singular */
static int solve(int n, double A[6][6], double b[6])
{
    int i, j, k;
    double t, big = 0;
    for (i = 0; i < n; i++)
        big = fmax(big, A[i][i]);
    for (k = 0; k < n; k++) {
        if (!(A[k][k] > 1e-10 * big))
            return 0;
        for (i = k + 1; i < n; i++) {
            t = A[i][k] / A[k][k];
            for (j = k; j < n; j++)
                A[i][j] -= t * A[k][j];
            b[i] -= t * b[k];
        }
    }
    for (k = n - 1; k >= 0; k--) {
        for (j = k + 1; j < n; j++)
            b[k] -= A[k][j] * b[j];
        b[k] /= A[k][k];
    }
    return 1;
}

/* Least squares over the samples, in coordinates x = (raw - mean) / s: rows are
   (x, y, z, 1) -> |x|^2 for a sphere (n = 4), or (x^2, y^2, z^2, x, y, z) -> 1 for an
   axis-aligned ellipsoid (n = 6). Solution in u; returns 0 if degenerate */
static int c_lsq(int n, double mu[3], double *s, double u[6])
{
    double A[6][6], row[6], x[3], rhs;
    int i, j, k;
    memset(A, 0, sizeof A);
    memset(u, 0, 6 * sizeof *u);
    mu[0] = mu[1] = mu[2] = 0;
    for (k = 0; k < c_n; k++)
        for (i = 0; i < 3; i++)
            mu[i] += c_s[k][i] / c_n;
    for (*s = 0, k = 0; k < c_n; k++)
        *s += (sq(c_s[k][0] - mu[0]) + sq(c_s[k][1] - mu[1]) + sq(c_s[k][2] - mu[2])) / c_n;
    *s = sqrt(*s);
    if (c_n < n + 2 || *s < 1e-3)
        return 0;
    for (k = 0; k < c_n; k++) {
        for (i = 0; i < 3; i++)
            x[i] = (c_s[k][i] - mu[i]) / *s;
        if (n == 4) {
            row[0] = x[0]; row[1] = x[1]; row[2] = x[2]; row[3] = 1;
            rhs = sq(x[0]) + sq(x[1]) + sq(x[2]);
        } else {
            row[0] = sq(x[0]); row[1] = sq(x[1]); row[2] = sq(x[2]);
            row[3] = x[0]; row[4] = x[1]; row[5] = x[2];
            rhs = 1;
        }
        for (i = 0; i < n; i++) {
            for (j = 0; j < n; j++)
                A[i][j] += row[i] * row[j];
            u[i] += row[i] * rhs;
        }
    }
    return solve(n, A, u);
}

/* Number of the 26 cube directions occupied by the samples as seen from the centre of
   a least-squares sphere (0 while no sphere fits); also updates c_spread */
static int c_coverage(void)
{
    double mu[3], s, u[6], cen[3], d[3], n;
    unsigned long used = 0;
    int i, k, idx, bins = 0, ok;
    ok = c_lsq(4, mu, &s, u) && u[3] + sq(u[0] / 2) + sq(u[1] / 2) + sq(u[2] / 2) > 0;
    c_spread = s;
    if (!ok)
        return 0;
    for (i = 0; i < 3; i++)
        cen[i] = mu[i] + s * u[i] / 2;
    for (k = 0; k < c_n; k++) {
        for (i = 0; i < 3; i++)
            d[i] = c_s[k][i] - cen[i];
        n = norm3(d);
        if (!(n > 1e-6))
            continue;
        for (idx = 0, i = 0; i < 3; i++)
            idx = idx * 3 + (d[i] > 0.38 * n ? 2 : (d[i] < -0.38 * n ? 0 : 1));
        used |= 1UL << idx;
    }
    for (i = 0; i < 27; i++)
        bins += (used >> i) & 1;
    return bins;
}

/* End the calibration with a failure code (reported once) */
static int c_fail(int code) { c_cal = 0; return code; }

/* Fit the ellipsoid, check it, install it as offset + diagonal scale */
static int c_finish(void)
{
    double mu[3], s, u[6], x0[3], ax[3], cen[3], G = 1, rad, res = 0, m[3];
    int i, k;
    if (!c_lsq(6, mu, &s, u) || !(u[0] > 0 && u[1] > 0 && u[2] > 0))
        return c_fail(C_FEWDATA);
    for (i = 0; i < 3; i++) {
        x0[i] = -u[3 + i] / (2 * u[i]);
        G += u[i] * x0[i] * x0[i];
    }
    if (!(G > 0))
        return c_fail(C_FEWDATA);
    for (i = 0; i < 3; i++) {
        ax[i] = s * sqrt(G / u[i]);
        cen[i] = mu[i] + s * x0[i];
    }
    rad = cbrt(ax[0] * ax[1] * ax[2]);
    if (rad < C_RMIN)
        return c_fail(C_WEAK);
    if (rad > C_RMAX || fmax(ax[0], fmax(ax[1], ax[2])) > C_AXRATIO * fmin(ax[0], fmin(ax[1], ax[2])))
        return c_fail(C_DIST);
    for (k = 0; k < c_n; k++) {
        for (i = 0; i < 3; i++)
            m[i] = (c_s[k][i] - cen[i]) * rad / ax[i];
        res += sq(norm3(m) - rad) / c_n;
    }
    if (sqrt(res) > C_RESMAX * rad)
        return c_fail(C_ERRORHIGH);
    memset(c_par, 0, sizeof c_par);
    for (i = 0; i < 3; i++) {
        c_par[i] = (float)cen[i];
        c_par[3 + 4 * i] = (float)(rad / ax[i]);
    }
    c_apply();
    c_cal = 0;
    c_next = C_FINISHED;
    return C_OK;
}

/* One calibration step with raw sample r: store it if new, update progress, decide */
static int c_collect(const double r[3])
{
    int k, bins, fresh = isfinite(r[0] + r[1] + r[2]) && c_n < C_MAXN;
    double sep = C_SEP;
    c_steps++;
    c_idle++;
    if (c_n > 1 && C_SEPREL * c_spread > sep)
        sep = C_SEPREL * c_spread;
    for (k = 0; fresh && k < c_n; k++)
        if (sq(r[0] - c_s[k][0]) + sq(r[1] - c_s[k][1]) + sq(r[2] - c_s[k][2]) < sq(sep))
            fresh = 0;
    if (fresh) {
        memcpy(c_s[c_n++], r, sizeof c_s[0]);
        c_idle = 0;
    }
    bins = c_coverage();
    c_pct = (int)fmin(100, fmin(100.0 * bins / C_BINS, 100.0 * c_n / C_MINN));
    if (c_n >= C_MINN && bins >= C_BINS)
        return c_finish();
    if (c_steps >= C_MAXSTEPS || c_idle >= C_STALL)
        return c_fail(C_FEWDATA);
    return C_CALIBRATING;
}

/* Leave calibration without reporting anything; the parameters are kept */
static void c_stop(void) { c_cal = c_next = c_pct = 0; }

/* Init keeps parameters set before it (SetParams is called before Init at start-up) */
JNIEXPORT jint JNICALL Java_com_alravio_aefis_J2Kalman_CcompassInit(JNIEnv *env, jclass cls)
{ c_stop(); return 0; }

/* Raw field r0..r2 (uT), "up" specific force w0..w2 (m/s^2), dt_ms unused.
   Returns [status, percent, remaining s, 0, heading deg] */
JNIEXPORT jfloatArray JNICALL Java_com_alravio_aefis_J2Kalman_CcompassStep(JNIEnv *env, jclass cls,
        jfloat r0, jfloat r1, jfloat r2, jfloat w0, jfloat w1, jfloat w2, jint dt_ms)
{
    double r[3], d[3], m[3], e[3], n[3], wn;
    float v[5];
    int i, status = C_NONE, left = 0;
    r[0] = r0; r[1] = r1; r[2] = r2;

    /* calibration state machine: pending report, or collect */
    if (c_next) {
        status = c_next;
        c_next = status == C_OK ? C_FINISHED : 0;
    } else if (c_cal) {
        status = c_collect(r);
        if (status == C_CALIBRATING)
            left = (C_MAXSTEPS - c_steps) / 10;
    }

    /* tilt-compensated heading: east = down x m, north = east x down; angle of body x */
    for (i = 0; i < 3; i++)
        m[i] = c_mat[i][0] * (r[0] - c_off[0]) + c_mat[i][1] * (r[1] - c_off[1]) + c_mat[i][2] * (r[2] - c_off[2]);
    d[0] = -w0; d[1] = -w1; d[2] = -w2;
    wn = norm3(d);
    if (!(wn > 1.0 && isfinite(wn))) {         /* no usable gravity: assume level */
        d[0] = d[1] = 0;
        d[2] = wn = 1;
    }
    for (i = 0; i < 3; i++)
        d[i] /= wn;
    cross(d, m, e);
    cross(e, d, n);
    if (norm3(e) > 1e-6 && isfinite(norm3(e)))
        c_head = fmod(atan2(e[0], n[0]) / DEG + 360, 360);
    v[0] = (float)status; v[1] = (float)(status == C_NONE ? 0 : c_pct); v[2] = (float)left;
    v[3] = 0; v[4] = (float)c_head;
    return to_java(env, v, 5);
}

/* Same 12 values, same order as SetParams */
JNIEXPORT jfloatArray JNICALL Java_com_alravio_aefis_J2Kalman_CcompassGetParams(JNIEnv *env, jclass cls)
{ return to_java(env, c_par, 12); }

/* Offset x, y, z, then the matrix row-major; all zero means no correction */
JNIEXPORT void JNICALL Java_com_alravio_aefis_J2Kalman_CcompassSetParams(JNIEnv *env, jclass cls,
        jfloat x, jfloat y, jfloat z, jfloat q00, jfloat q01, jfloat q02,
        jfloat q10, jfloat q11, jfloat q12, jfloat q20, jfloat q21, jfloat q22)
{
    float p[12] = {x, y, z, q00, q01, q02, q10, q11, q12, q20, q21, q22};
    memcpy(c_par, p, sizeof c_par);
    c_apply();
}

JNIEXPORT void JNICALL Java_com_alravio_aefis_J2Kalman_CcompassResetParams(JNIEnv *env, jclass cls)
{ memset(c_par, 0, sizeof c_par); c_apply(); }

JNIEXPORT jint JNICALL Java_com_alravio_aefis_J2Kalman_CcompassDone(JNIEnv *env, jclass cls)
{ c_stop(); return 0; }

JNIEXPORT void JNICALL Java_com_alravio_aefis_J2Kalman_CcompassCalibrateStart(JNIEnv *env, jclass cls)
{
    c_stop();
    c_cal = 1;
    c_n = c_steps = c_idle = 0;
}

JNIEXPORT void JNICALL Java_com_alravio_aefis_J2Kalman_CcompassCalibrateStop(JNIEnv *env, jclass cls)
{ c_stop(); }
