/*
 * Linux stand-in for the Windows native capture library wasapi_loopback, which captures the
 * default speaker's mix through WASAPI loopback. There is no such device here: this stand-in plays
 * the WAV file named by the environment variable WASAPI_STUB_INPUT as the speaker mix, converted to
 * 16-bit PCM of the requested rate and channels and handed to the callback in 10 ms chunks, each at
 * the moment its time is reached since the start of capture.
 */
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define WASAPI_OK 0
#define WASAPI_E_ALREADY_RUNNING 1
#define WASAPI_E_NOT_RUNNING 2
#define WASAPI_E_INVALID_ARGUMENT 3
#define WASAPI_E_UNSUPPORTED_FORMAT 4
#define HRESULT_FILE_NOT_FOUND ((int) 0x80070002u)
#define HRESULT_INVALID_DATA ((int) 0x8007000Du)

typedef void (*pcm_callback)(const void *pcm, int byteSize, int64_t startMs, int64_t endMs);

typedef struct {
    unsigned char *file;
    const unsigned char *data;
    long size;
    int format, channels, rate, bits;
} wav_input;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static pthread_t worker;
static int running, stopping;
static pcm_callback callback;
static unsigned char *out;
static int64_t out_frames;
static int out_rate, out_channels;

static int le16(const unsigned char *p) { return p[0] | p[1] << 8; }
static long le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (long) p[3] << 24; }

/* Reads the input WAV; on success in->file holds the whole file and the caller frees it. */
static int read_input(wav_input *in) {
    const char *path = getenv("WASAPI_STUB_INPUT");
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return HRESULT_FILE_NOT_FOUND;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    rewind(f);
    unsigned char *buf = in->file = malloc(n + 1);
    long got = (long) fread(buf, 1, n, f);
    fclose(f);
    int found = 0;
    if (got == n && n >= 12 && !memcmp(buf, "RIFF", 4) && !memcmp(buf + 8, "WAVE", 4)) {
        for (long pos = 12, length; pos + 8 <= n; pos += 8 + length + (length & 1)) {
            const unsigned char *body = buf + pos + 8;
            length = le32(buf + pos + 4);
            long size = length < n - pos - 8 ? length : n - pos - 8;
            if (!memcmp(buf + pos, "fmt ", 4) && size >= 16) {
                in->format = le16(body);
                in->channels = le16(body + 2);
                in->rate = (int) le32(body + 4);
                in->bits = le16(body + 14);
                found |= 1;
            } else if (!memcmp(buf + pos, "data", 4)) {
                in->data = body;
                in->size = size;
                found |= 2;
            }
        }
    }
    return found == 3 && in->channels > 0 && in->rate > 0 ? WASAPI_OK : HRESULT_INVALID_DATA;
}

int get_format(int *sampleRate, int *channelCount) {
    wav_input in = {0};
    int code = read_input(&in);
    if (code == WASAPI_OK) {
        *sampleRate = in.rate;
        *channelCount = in.channels;
    }
    free(in.file);
    return code;
}

/* Converts the whole input into out: each output frame takes the input frame at the same moment. */
static int convert_input(int rate, int channels) {
    wav_input in = {0};
    int code = read_input(&in);
    if (code == WASAPI_OK && (in.format != 1 || in.bits != 16)) code = WASAPI_E_UNSUPPORTED_FORMAT;
    if (code == WASAPI_OK) {
        out_frames = in.size / (2 * in.channels) * rate / in.rate;
        out = malloc(out_frames * channels * 2 + 1);
        for (int64_t i = 0; i < out_frames; i++) {
            const unsigned char *frame = in.data + i * in.rate / rate * in.channels * 2;
            for (int c = 0; c < channels; c++) {
                long sample = 0;
                if (channels == 1) {
                    for (int k = 0; k < in.channels; k++) sample += (int16_t) le16(frame + 2 * k);
                    sample /= in.channels;
                } else {
                    sample = (int16_t) le16(frame + 2 * (c % in.channels));
                }
                out[(i * channels + c) * 2] = sample & 0xFF;
                out[(i * channels + c) * 2 + 1] = (sample >> 8) & 0xFF;
            }
        }
    }
    free(in.file);
    return code;
}

static void *deliver(void *unused) {
    struct timespec start;
    clock_gettime(CLOCK_REALTIME, &start);
    int64_t step = out_rate / 100 > 0 ? out_rate / 100 : 1;
    int64_t from = 0;
    pthread_mutex_lock(&lock);
    while (!stopping) {
        if (from >= out_frames) {
            pthread_cond_wait(&wake, &lock);
            continue;
        }
        int64_t to = from + step < out_frames ? from + step : out_frames;
        int64_t endMs = to * 1000 / out_rate;
        int64_t dueNs = start.tv_nsec + endMs % 1000 * 1000000;
        struct timespec due = {start.tv_sec + endMs / 1000 + dueNs / 1000000000, dueNs % 1000000000};
        if (pthread_cond_timedwait(&wake, &lock, &due) != ETIMEDOUT) continue;
        pthread_mutex_unlock(&lock);
        callback(out + from * out_channels * 2, (int) ((to - from) * out_channels * 2),
                 from * 1000 / out_rate, endMs);
        pthread_mutex_lock(&lock);
        from = to;
    }
    pthread_mutex_unlock(&lock);
    return unused;
}

int start_capture(int sampleRate, int channels, pcm_callback cb) {
    if (!cb || sampleRate <= 0 || channels <= 0) return WASAPI_E_INVALID_ARGUMENT;
    pthread_mutex_lock(&lock);
    int code = running ? WASAPI_E_ALREADY_RUNNING : convert_input(sampleRate, channels);
    if (code == WASAPI_OK) {
        callback = cb;
        out_rate = sampleRate;
        out_channels = channels;
        running = 1;
        stopping = 0;
        pthread_create(&worker, NULL, deliver, NULL);
    }
    pthread_mutex_unlock(&lock);
    return code;
}

int stop_capture(void) {
    pthread_mutex_lock(&lock);
    if (!running) {
        pthread_mutex_unlock(&lock);
        return WASAPI_E_NOT_RUNNING;
    }
    stopping = 1;
    pthread_cond_signal(&wake);
    pthread_mutex_unlock(&lock);
    pthread_join(worker, NULL);
    pthread_mutex_lock(&lock);
    free(out);
    out = NULL;
    running = 0;
    pthread_mutex_unlock(&lock);
    return WASAPI_OK;
}
