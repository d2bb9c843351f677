/*
 * Stand-in for SensiCamNative.dll, the camera's JNI driver: a plain stand-in that lets the plug-in
 * run without the camera, not the driver. The camera is picked by the environment: SENSICAM_WIDTH
 * (640, 1280, 1376 or 1024; 640 when unset; any other width is reported as it is) and
 * SENSICAM_TYPE (0 when unset). Its frames show a computed scene, a spot that moves from frame to
 * frame over a gradient, as bright as the exposure allows.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static int chipw, chiph, camtype, running, frame;
/* as setupCOC writes them: roi 0-3, binning 4-5, delay/exposure pairs 6-21, then gain, trigger,
   submode, image type, red, green, blue, minlut, maxlut, lutlin */
static jint p[32];

JNIEXPORT jintArray JNICALL Java_SensiCam_1_InitCamera(JNIEnv *env, jobject self) {
  const char *w = getenv("SENSICAM_WIDTH"), *t = getenv("SENSICAM_TYPE");
  jintArray a = (*env)->NewIntArray(env, 2);
  chipw = w ? atoi(w) : 640;
  camtype = t ? atoi(t) : 0;
  chiph = chipw == 640 ? 480 : chipw == 1280 ? 1024 : chipw == 1376 ? 1040 : chipw == 1024 ? 1002 : 0;
  running = 0;
  jint r[2] = { chipw, camtype };
  (*env)->SetIntArrayRegion(env, a, 0, 2, r);
  return a;
}

/* also accepted while the camera runs */
JNIEXPORT jint JNICALL Java_SensiCam_1_SetUpCamera(JNIEnv *env, jobject self, jintArray a) {
  if ((*env)->GetArrayLength(env, a) != 32) return -1;
  (*env)->GetIntArrayRegion(env, a, 0, 32, p);
  return 0;
}

/* mode 0 runs continuously, 4 for a single capture: either way every Acquire gets a frame */
JNIEXPORT jint JNICALL Java_SensiCam_1_RunCOCAsVIDEO(JNIEnv *env, jobject self, jint mode) {
  running = 1;
  return 0;
}

JNIEXPORT jint JNICALL Java_SensiCam_1_StopCOC(JNIEnv *env, jobject self) {
  running = 0;
  return 0;
}

JNIEXPORT jint JNICALL Java_SensiCam_1_ReleaseCamera(JNIEnv *env, jobject self) {
  running = 0;
  return 0;
}

/* the roi's 32-pixel blocks (1-based, first to last) clipped to the chip, divided by the binning */
static int frameSize(int *w, int *h) {
  if (p[4] < 1 || p[5] < 1) return 0;
  *w = ((p[1] * 32 < chipw ? p[1] * 32 : chipw) - (p[0] - 1) * 32) / p[4];
  *h = ((p[3] * 32 < chiph ? p[3] * 32 : chiph) - (p[2] - 1) * 32) / p[5];
  return *w > 0 && *h > 0;
}

/*
 * Exposes one frame and returns it as values 0..4095, or NULL with the error in *n when the camera
 * is not running or the caller's array is not the frame's size. The frame takes the delay and
 * exposure (ms on type 0, ns on the others), 20 ms at the least.
 */
static int *expose(JNIEnv *env, jarray a, int *n) {
  int w, h, x, y, *v;
  if (!running) { *n = -1; return NULL; }
  if (!frameSize(&w, &h) || (*env)->GetArrayLength(env, a) != w * h) { *n = -2; return NULL; }
  double ms = (p[6] + (double)p[7]) / (camtype == 0 ? 1 : 1e6);
  struct timespec ts = { 0, 0 };
  ms = ms < 20 ? 20 : ms;
  ts.tv_sec = (time_t)(ms / 1000);
  ts.tv_nsec = (long)((ms - ts.tv_sec * 1000.0) * 1e6);
  nanosleep(&ts, NULL);
  frame++;
  double sx = chipw * (0.5 + 0.3 * cos(frame * 0.1)), sy = chiph * (0.5 + 0.3 * sin(frame * 0.1));
  double e = p[7] > 0 ? p[7] : 0, level = 4000.0 * e / (e + 10.0), r2 = chipw * chipw / 100.0;
  v = malloc(sizeof(int) * w * h);
  for (y = 0; y < h; y++) {
    double cy = (p[2] - 1) * 32 + (y + 0.5) * p[5];
    for (x = 0; x < w; x++) {
      double cx = (p[0] - 1) * 32 + (x + 0.5) * p[4];
      double d2 = ((cx - sx) * (cx - sx) + (cy - sy) * (cy - sy)) / r2;
      v[y * w + x] = (int)(level * (0.1 + 0.2 * cx / chipw + 0.7 / (1 + d2)));
    }
  }
  *n = w * h;
  return v;
}

JNIEXPORT jint JNICALL Java_SensiCam_1_Acquire(JNIEnv *env, jobject self, jshortArray a) {
  int i, n, *v = expose(env, a, &n);
  if (!v) return n;
  jshort *s = (*env)->GetShortArrayElements(env, a, NULL);
  for (i = 0; i < n; i++) s[i] = (jshort)v[i];
  (*env)->ReleaseShortArrayElements(env, a, s, 0);
  free(v);
  return 0;
}

/* 8 bit through the LUT minlut..maxlut, linear (lutlin 0) or logarithmic */
JNIEXPORT jint JNICALL Java_SensiCam_1_Acquire8(JNIEnv *env, jobject self, jbyteArray a) {
  int i, n, *v = expose(env, a, &n);
  if (!v) return n;
  double lo = p[29], span = p[30] - p[29];
  jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
  for (i = 0; i < n; i++) {
    double d = v[i] - lo, c;
    if (span <= 0) c = d > 0 ? 255 : 0;
    else c = p[31] == 0 ? 255 * d / span : 255 * log(1 + (d > 0 ? d : 0)) / log(1 + span);
    b[i] = (jbyte)(c < 0 ? 0 : c > 255 ? 255 : c);
  }
  (*env)->ReleaseByteArrayElements(env, a, b, 0);
  free(v);
  return 0;
}

/* packed RGB of a grey scene, each component scaled so that the white reference comes out white */
JNIEXPORT jint JNICALL Java_SensiCam_1_AcquireRGB(JNIEnv *env, jobject self, jintArray a) {
  int i, k, n, *v = expose(env, a, &n);
  if (!v) return n;
  jint *rgb = (*env)->GetIntArrayElements(env, a, NULL);
  for (i = 0; i < n; i++) {
    rgb[i] = 0;
    for (k = 0; k < 3; k++) {
      int c = v[i] * 255 / 4095 * 255 / (p[26 + k] > 0 ? p[26 + k] : 255);
      rgb[i] |= (c > 255 ? 255 : c) << (16 - 8 * k);
    }
  }
  (*env)->ReleaseIntArrayElements(env, a, rgb, 0);
  free(v);
  return 0;
}
