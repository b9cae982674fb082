/*
 * Stand-in for the app's native library native-lib. On a phone it holds a Vulkan GPU FFT and the
 * reader of the camera's frames; neither runs here, so this does the same work on the CPU. The
 * camera's frames are the 8-bit binary PGM (P5) or PPM (P6) files of the folder named by the
 * environment variable SMARTPIV_FRAMES, taken in name order. Each call that takes a pair moves the
 * stream's position one frame on, wrapping at the end; configuring the camera or the grid starts
 * the stream again at its first frame.
 */
#include <jni.h>
#include <dirent.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static struct {
    int windowSize, xCount, yCount, width, height, frameDiff;
    float windowDistance;
} grid;
static int position;

typedef struct {
    int width, height;
    unsigned char *rgba;
} Frame;

static int compareNames(const void *a, const void *b) {
    return strcmp(*(char *const *) a, *(char *const *) b);
}

static int isFrameFile(const char *name) {
    size_t length = strlen(name);
    return length > 4 && (strcmp(name + length - 4, ".pgm") == 0 || strcmp(name + length - 4, ".ppm") == 0);
}

/* The paths of the frame files in name order; their count is returned. */
static int listFrames(const char *folder, char ***paths) {
    DIR *dir = opendir(folder);
    int count = 0, capacity = 16;
    *paths = malloc(capacity * sizeof(char *));
    if (dir == NULL) {
        return 0;
    }
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL) {
        if (!isFrameFile(entry->d_name)) {
            continue;
        }
        if (count == capacity) {
            capacity *= 2;
            *paths = realloc(*paths, capacity * sizeof(char *));
        }
        (*paths)[count] = malloc(strlen(folder) + strlen(entry->d_name) + 2);
        sprintf((*paths)[count++], "%s/%s", folder, entry->d_name);
    }
    closedir(dir);
    qsort(*paths, count, sizeof(char *), compareNames);
    return count;
}

/* The next number of a PGM/PPM header, past white space and comments. */
static int headerNumber(FILE *file) {
    int c = fgetc(file);
    while (c == '#' || c == ' ' || c == '\t' || c == '\n' || c == '\r') {
        if (c == '#') {
            while (c != '\n' && c != EOF) {
                c = fgetc(file);
            }
        }
        c = fgetc(file);
    }
    int value = 0;
    while (c >= '0' && c <= '9') {
        value = value * 10 + c - '0';
        c = fgetc(file);
    }
    return value;
}

static int readFrame(const char *path, Frame *frame) {
    FILE *file = fopen(path, "rb");
    if (file == NULL) {
        return 0;
    }
    int ok = 0;
    if (fgetc(file) == 'P') {
        int kind = fgetc(file);
        int channels = kind == '5' ? 1 : kind == '6' ? 3 : 0;
        frame->width = headerNumber(file);
        frame->height = headerNumber(file);
        int maxValue = headerNumber(file);
        size_t pixels = (size_t) frame->width * frame->height;
        unsigned char *data = malloc(pixels * 3);
        if (channels > 0 && maxValue > 0 && maxValue < 256 && fread(data, channels, pixels, file) == pixels) {
            frame->rgba = malloc(pixels * 4);
            for (size_t i = 0; i < pixels; i++) {
                for (int c = 0; c < 3; c++) {
                    frame->rgba[4 * i + c] = data[channels * i + (channels == 3 ? c : 0)];
                }
                frame->rgba[4 * i + 3] = 255;
            }
            ok = 1;
        }
        free(data);
    }
    fclose(file);
    return ok;
}

static float gray(const Frame *frame, int x, int y) {
    if (x < 0 || y < 0 || x >= frame->width || y >= frame->height) {
        return 0.0f;
    }
    const unsigned char *p = frame->rgba + 4 * ((size_t) y * frame->width + x);
    return 0.299f * p[0] + 0.587f * p[1] + 0.114f * p[2];
}

/* The pair at the stream's position and the frame frameDiff later; moves the position on. */
static int takePair(Frame *first, Frame *second) {
    const char *folder = getenv("SMARTPIV_FRAMES");
    if (folder == NULL) {
        return 0;
    }
    char **paths;
    int count = listFrames(folder, &paths);
    int ok = 0;
    if (count > 0) {
        int a = position % count;
        int b = (position + grid.frameDiff) % count;
        position = (position + 1) % count;
        first->rgba = second->rgba = NULL;
        ok = readFrame(paths[a], first) && readFrame(paths[b], second);
        if (!ok) {
            free(first->rgba);
            free(second->rgba);
        }
    }
    for (int i = 0; i < count; i++) {
        free(paths[i]);
    }
    free(paths);
    return ok;
}

/* In-place discrete Fourier transform of n values: radix 2 where n is a power of two. */
static void transform(double *re, double *im, int n, int inverse) {
    double sign = inverse ? 1.0 : -1.0;
    if ((n & (n - 1)) != 0) {
        double *outRe = calloc(n, sizeof(double)), *outIm = calloc(n, sizeof(double));
        for (int k = 0; k < n; k++) {
            for (int t = 0; t < n; t++) {
                double angle = sign * 2.0 * M_PI * ((long) k * t % n) / n;
                outRe[k] += re[t] * cos(angle) - im[t] * sin(angle);
                outIm[k] += re[t] * sin(angle) + im[t] * cos(angle);
            }
        }
        memcpy(re, outRe, n * sizeof(double));
        memcpy(im, outIm, n * sizeof(double));
        free(outRe);
        free(outIm);
        return;
    }
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) {
            j ^= bit;
        }
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int length = 2; length <= n; length <<= 1) {
        double angle = sign * 2.0 * M_PI / length;
        for (int start = 0; start < n; start += length) {
            for (int k = 0; k < length / 2; k++) {
                double wr = cos(angle * k), wi = sin(angle * k);
                int a = start + k, b = a + length / 2;
                double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
                re[b] = re[a] - xr; im[b] = im[a] - xi;
                re[a] += xr; im[a] += xi;
            }
        }
    }
}

static void transform2d(double *re, double *im, int n, int inverse) {
    double *columnRe = malloc(n * sizeof(double)), *columnIm = malloc(n * sizeof(double));
    for (int y = 0; y < n; y++) {
        transform(re + (size_t) y * n, im + (size_t) y * n, n, inverse);
    }
    for (int x = 0; x < n; x++) {
        for (int y = 0; y < n; y++) {
            columnRe[y] = re[y * n + x];
            columnIm[y] = im[y * n + x];
        }
        transform(columnRe, columnIm, n, inverse);
        for (int y = 0; y < n; y++) {
            re[y * n + x] = columnRe[y];
            im[y * n + x] = columnIm[y];
        }
    }
    free(columnRe);
    free(columnIm);
}

/* idft(dft(a) * conj(dft(b))) / n^2 of two n x n windows, into a (real part) and aIm. */
static void correlate(double *a, double *aIm, double *b, double *bIm, int n) {
    int area = n * n;
    transform2d(a, aIm, n, 0);
    transform2d(b, bIm, n, 0);
    for (int i = 0; i < area; i++) {
        double re = a[i] * b[i] + aIm[i] * bIm[i];
        double im = aIm[i] * b[i] - a[i] * bIm[i];
        a[i] = re;
        aIm[i] = im;
    }
    transform2d(a, aIm, n, 1);
    for (int i = 0; i < area; i++) {
        a[i] /= area;
        aIm[i] /= area;
    }
}

/* Three-point fit on the logs of the peak and its neighbours; 0 where one is not positive. */
static double subPixel(double left, double centre, double right) {
    if (left <= 0 || centre <= 0 || right <= 0) {
        return 0.0;
    }
    return (log(left) - log(right)) / (2 * log(left) - 4 * log(centre) + 2 * log(right));
}

/* The displacement from the first window to the second, from the correlation's peak. */
static void displacement(const double *correlation, int n, double *dx, double *dy) {
    int half = n / 2, peakX = 0, peakY = 0;
    double *shifted = malloc((size_t) n * n * sizeof(double));
    for (int y = 0; y < n; y++) {
        for (int x = 0; x < n; x++) {
            shifted[y * n + x] = correlation[((y - half + n) % n) * n + (x - half + n) % n];
            if (shifted[y * n + x] > shifted[peakY * n + peakX]) {
                peakX = x;
                peakY = y;
            }
        }
    }
    double deltaX = 0.0, deltaY = 0.0;
    if (peakX > 0 && peakY > 0 && peakX + 1 < n && peakY + 1 < n) {
        double centre = shifted[peakY * n + peakX];
        deltaX = subPixel(shifted[peakY * n + peakX - 1], centre, shifted[peakY * n + peakX + 1]);
        deltaY = subPixel(shifted[(peakY - 1) * n + peakX], centre, shifted[(peakY + 1) * n + peakX]);
    }
    *dx = half - peakX - deltaX;
    *dy = half - peakY - deltaY;
    free(shifted);
}

/* Window k = i * yCount + j (i across x), centred where CrossTask puts the vectors' start points. */
static void windowOrigin(int k, int *left, int *top) {
    int spacing = (int) (grid.windowSize * grid.windowDistance);
    int i = k / grid.yCount, j = k % grid.yCount;
    *left = i * spacing + (grid.width - spacing * grid.xCount + grid.windowSize) / 2 - grid.windowSize / 2;
    *top = j * spacing + (grid.height - spacing * grid.yCount + grid.windowSize) / 2 - grid.windowSize / 2;
}

/* Reads the gray value at (x, y) of an image. */
typedef float (*Pixel)(const void *source, int x, int y);

/*
 * Correlates every window of the grid: 2 shifts a window into shifts, y first if yFirst, else x
 * first; where blocks is given, also the first frame's, the second frame's and the correlation's
 * windows, one block of width * height * 2 floats each.
 */
static void correlateGrid(Pixel pixel, const void *first, const void *second, float *shifts, int shiftsLength,
                          int yFirst, float *blocks, size_t blocksLength) {
    int n = grid.windowSize, area = n * n, windows = grid.xCount * grid.yCount;
    if (n <= 0 || grid.yCount <= 0) {
        return;
    }
    double *a = malloc(area * sizeof(double)), *aIm = malloc(area * sizeof(double));
    double *b = malloc(area * sizeof(double)), *bIm = malloc(area * sizeof(double));
    size_t block = (size_t) grid.width * grid.height * 2;
    for (int k = 0; k < windows && 2 * k + 1 < shiftsLength; k++) {
        int left, top;
        windowOrigin(k, &left, &top);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                a[y * n + x] = pixel(first, left + x, top + y);
                b[y * n + x] = pixel(second, left + x, top + y);
            }
        }
        memset(aIm, 0, area * sizeof(double));
        memset(bIm, 0, area * sizeof(double));
        size_t offset = (size_t) k * area * 2;
        if (blocks != NULL && 2 * block + offset + 2 * area <= blocksLength) {
            for (int i = 0; i < area; i++) {
                blocks[offset + 2 * i] = (float) a[i];
                blocks[offset + 2 * i + 1] = 0.0f;
                blocks[block + offset + 2 * i] = (float) b[i];
                blocks[block + offset + 2 * i + 1] = 0.0f;
            }
        }
        correlate(a, aIm, b, bIm, n);
        if (blocks != NULL && 2 * block + offset + 2 * area <= blocksLength) {
            for (int i = 0; i < area; i++) {
                blocks[2 * block + offset + 2 * i] = (float) a[i];
                blocks[2 * block + offset + 2 * i + 1] = (float) aIm[i];
            }
        }
        double dx, dy;
        displacement(a, n, &dx, &dy);
        shifts[2 * k] = (float) (yFirst ? dy : dx);
        shifts[2 * k + 1] = (float) (yFirst ? dx : dy);
    }
    free(a);
    free(aIm);
    free(b);
    free(bIm);
}

/* An image of the configured size, 2 floats a pixel (value, 0). */
static float arrayPixel(const void *source, int x, int y) {
    if (x < 0 || y < 0 || x >= grid.width || y >= grid.height) {
        return 0.0f;
    }
    return ((const float *) source)[2 * ((size_t) y * grid.width + x)];
}

static float framePixel(const void *source, int x, int y) {
    return gray((const Frame *) source, x, y);
}

JNIEXPORT jint JNICALL
Java_com_example_smartpiv_MainActivity_initializeVulkan(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT void JNICALL
Java_com_example_smartpiv_MainActivity_setCameraParameters(JNIEnv *env, jclass clazz, jint width, jint height,
                                                           jint fps) {
    grid.width = width;
    grid.height = height;
    position = 0;
}

JNIEXPORT jint JNICALL
Java_com_example_smartpiv_MainActivity_configureFFT(JNIEnv *env, jobject thiz, jint windowSize, jint xCount,
                                                    jint yCount, jint previewWidth, jint previewHeight,
                                                    jfloat windowDistance, jobject assetManager, jint frameDiff,
                                                    jboolean opticalflow) {
    grid.windowSize = windowSize;
    grid.xCount = xCount;
    grid.yCount = yCount;
    grid.width = previewWidth;
    grid.height = previewHeight;
    grid.windowDistance = windowDistance;
    grid.frameDiff = frameDiff;
    position = 0;
    return 0;
}

/* RGBA, 4 bytes a pixel. */
static void putColor(JNIEnv *env, jarray array, const Frame *frame) {
    jsize pixels = (*env)->GetArrayLength(env, array) / 4;
    pixels = pixels < frame->width * frame->height ? pixels : frame->width * frame->height;
    (*env)->SetByteArrayRegion(env, (jbyteArray) array, 0, pixels * 4, (const jbyte *) frame->rgba);
}

/* Gray values, 2 floats a pixel (value, 0). */
static void putGray(JNIEnv *env, jarray array, const Frame *frame) {
    jsize pixels = (*env)->GetArrayLength(env, array) / 2;
    float *values = calloc(pixels * 2, sizeof(float));
    for (jsize i = 0; i < pixels && i < frame->width * frame->height; i++) {
        values[2 * i] = gray(frame, i % frame->width, i / frame->width);
    }
    (*env)->SetFloatArrayRegion(env, (jfloatArray) array, 0, pixels * 2, values);
    free(values);
}

/* The current pair into the two arrays; false, leaving them alone, with no frames. */
static jboolean putPair(JNIEnv *env, jarray first, jarray second,
                        void (*put)(JNIEnv *env, jarray array, const Frame *frame)) {
    Frame a, b;
    if (!takePair(&a, &b)) {
        return JNI_FALSE;
    }
    put(env, first, &a);
    put(env, second, &b);
    free(a.rgba);
    free(b.rgba);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_example_smartpiv_MainActivity_getColorImages(JNIEnv *env, jobject thiz, jbyteArray first,
                                                      jbyteArray second) {
    return putPair(env, first, second, putColor);
}

JNIEXPORT jboolean JNICALL
Java_com_example_smartpiv_PIVAlgorithms_Calculator_getGrayscaleImages(JNIEnv *env, jobject thiz, jfloatArray grayA,
                                                                      jfloatArray grayB) {
    return putPair(env, grayA, grayB, putGray);
}

JNIEXPORT jboolean JNICALL
Java_com_example_smartpiv_MainActivity_testCCWithImages(JNIEnv *env, jobject thiz, jfloatArray result,
                                                        jfloatArray first, jfloatArray second) {
    float *a = (*env)->GetFloatArrayElements(env, first, NULL);
    float *b = (*env)->GetFloatArrayElements(env, second, NULL);
    float *shifts = (*env)->GetFloatArrayElements(env, result, NULL);
    if ((*env)->GetArrayLength(env, first) >= grid.width * grid.height * 2
        && (*env)->GetArrayLength(env, second) >= grid.width * grid.height * 2) {
        correlateGrid(arrayPixel, a, b, shifts, (*env)->GetArrayLength(env, result), 0, NULL, 0);
    }
    (*env)->ReleaseFloatArrayElements(env, result, shifts, 0);
    (*env)->ReleaseFloatArrayElements(env, first, a, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, second, b, JNI_ABORT);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_example_smartpiv_PIVAlgorithms_CrossTask_runFFT(JNIEnv *env, jobject thiz, jfloatArray in, jboolean init) {
    Frame a, b;
    if (!takePair(&a, &b)) {
        return JNI_FALSE;
    }
    jsize length = (*env)->GetArrayLength(env, in);
    float *buffer = (*env)->GetFloatArrayElements(env, in, NULL);
    int shiftsLength = 2 * grid.xCount * grid.yCount < length ? 2 * grid.xCount * grid.yCount : length;
    correlateGrid(framePixel, &a, &b, buffer, shiftsLength, 1, init ? buffer + shiftsLength : NULL,
                  init ? (size_t) (length - shiftsLength) : 0);
    (*env)->ReleaseFloatArrayElements(env, in, buffer, 0);
    free(a.rgba);
    free(b.rgba);
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL
Java_com_example_smartpiv_cameraControl_FrameExtractor_getHighSpeedSurface(JNIEnv *env, jobject thiz) {
    return NULL;
}
