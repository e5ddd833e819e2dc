/*
 * Stand-in for the native PalmAPI library (libPalmAPI.so), not the real palm engine: it finds
 * the bright region of a grey frame, keeps its 16 x 16 resampled grey values as the palm's model,
 * and matches models by the mean difference of those values. It also stands in for the licence
 * server, and refuses every licence.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <time.h>

#define PKG "com/lanvinex/palm/"
#define FEATURES 256
/* A serialized model: "PLM1", palmID, sidedness (1 right, 0 left), then its features. */
enum { PALM_ID = 4, SIDEDNESS = 8, FEATURE = 9, MODEL_SIZE = FEATURE + FEATURES };

enum { Success = 0, Timeout = 1, InvalidArgument = 0x8002, UnexpectedRequest = 0x8004,
	InvalidLicense = 0x8005, InvalidModel = 0x8006, SerializationError = 0x8008 };
enum { None = 0, MatchingStarted = 4, MatchingFinished = 5, ModelingStarted = 6, ModelingFinished = 7,
	AddModel = 9, RemoveModel = 10 };

typedef struct
{
	unsigned char id[8], data[MODEL_SIZE];
	int added;
} Model;

typedef struct
{
	pthread_mutex_t mutex;
	pthread_cond_t posted;
	jobject *queue;
	int queued, queueSize;
	Model *models;
	int loaded, modelsSize;
	int orientation, testMode, palmCount, hasPalm;
	unsigned char palm[MODEL_SIZE]; /* the last palm detected, as a model */
} Engine;

static int licenseRefused;
static float matchThreshold = 0.9f;

static jclass Class(JNIEnv *env, const char *name)
{
	char cls[64];
	snprintf(cls, sizeof cls, PKG "%s", name);
	return (*env)->FindClass(env, cls);
}

/* The constant of enum name for value, through the enum's own getInstance(int). */
static jobject Enum(JNIEnv *env, const char *name, int value)
{
	char sig[64];
	jclass c = Class(env, name);
	snprintf(sig, sizeof sig, "(I)L" PKG "%s;", name);
	return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "getInstance", sig), value);
}

#define STATUS(value) Enum(env, "PalmStatus", value)

static jobject New(JNIEnv *env, const char *name)
{
	jclass c = Class(env, name);
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

static jfieldID Field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

#define GET(T, obj, name, sig) (*env)->Get##T##Field(env, obj, Field(env, obj, name, sig))
#define SET(T, obj, name, sig, v) (*env)->Set##T##Field(env, obj, Field(env, obj, name, sig), v)
#define SET_OBJECT(obj, name, cls, v) SET(Object, obj, name, "L" PKG cls ";", v)

static jbyteArray Bytes(JNIEnv *env, const unsigned char *data, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)data);
	return a;
}

static jobject Message(JNIEnv *env, int type)
{
	jclass c = Class(env, "PalmMessage");
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(L" PKG "PalmMessageEnum;)V"),
		Enum(env, "PalmMessageEnum", type));
}

static void Post(JNIEnv *env, Engine *e, jobject m)
{
	SET_OBJECT(m, "status", "PalmStatus", STATUS(Success));
	pthread_mutex_lock(&e->mutex);
	if (e->queued == e->queueSize)
		e->queue = realloc(e->queue, (e->queueSize = e->queueSize * 2 + 8) * sizeof(jobject));
	e->queue[e->queued++] = (*env)->NewGlobalRef(env, m);
	pthread_cond_signal(&e->posted);
	pthread_mutex_unlock(&e->mutex);
}

static Model *Find(JNIEnv *env, Engine *e, jobject modelID)
{
	jbyteArray id = modelID ? GET(Object, modelID, "id", "[B") : NULL;
	jbyte bytes[8];
	if (!id || (*env)->GetArrayLength(env, id) != 8)
		return NULL;
	(*env)->GetByteArrayRegion(env, id, 0, 8, bytes);
	for (int i = 0; i < e->loaded; i++)
		if (!memcmp(e->models[i].id, bytes, 8))
			return &e->models[i];
	return NULL;
}

static jobject FillModelID(JNIEnv *env, jobject modelID, const Model *m)
{
	SET(Object, modelID, "id", "[B", Bytes(env, m->id, 8));
	SET(Int, modelID, "valid", "I", 1);
	SET(Int, modelID, "sidedness", "I", m->data[SIDEDNESS]);
	return modelID;
}

/* Loads the serialized model data, and fills modelID from it. */
static void Load(JNIEnv *env, Engine *e, const unsigned char *data, jobject modelID)
{
	Model m = { .added = 0 };
	uint64_t hash = 14695981039346656037ULL;
	for (int i = FEATURE; i < MODEL_SIZE; i++)
		hash = (hash ^ data[i]) * 1099511628211ULL;
	for (int i = 0; i < 8; i++)
		m.id[i] = hash >> (56 - 8 * i);
	memcpy(m.data, data, MODEL_SIZE);
	if (Find(env, e, FillModelID(env, modelID, &m)))
		return;
	if (e->loaded == e->modelsSize)
		e->models = realloc(e->models, (e->modelsSize = e->modelsSize * 2 + 8) * sizeof(Model));
	e->models[e->loaded++] = m;
}

static jlong NowMs(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (jlong)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

#define JNI(ret, name, ...) JNIEXPORT ret JNICALL Java_com_lanvinex_palm_PalmBiometricsJNI_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define ENGINE Engine *e = (Engine *)(intptr_t)handle
#define FIND_MODEL ENGINE; Model *m = Find(env, e, modelID); if (!m) return STATUS(InvalidModel)

JNI(jlong, Now)
{
	return NowMs();
}

JNI(jobject, SetConfig, jstring key, jstring value)
{
	if (!key || !value)
		return STATUS(InvalidArgument);
	const char *k = (*env)->GetStringUTFChars(env, key, NULL), *v = (*env)->GetStringUTFChars(env, value, NULL);
	int status = InvalidArgument;
	if (!strcmp(k, "license_id"))
	{
		licenseRefused = 1;
		status = InvalidLicense;
	}
	else if (!strcmp(k, "match_threshold"))
	{
		char *end;
		double t = strtod(v, &end);
		if (*v && !*end && t >= 0 && t <= 1)
		{
			matchThreshold = (float)t;
			status = Success;
		}
	}
	(*env)->ReleaseStringUTFChars(env, key, k);
	(*env)->ReleaseStringUTFChars(env, value, v);
	return STATUS(status);
}

JNI(jlong, Create, jobject status)
{
	if (licenseRefused)
	{
		licenseRefused = 0;
		return 0;
	}
	Engine *e = calloc(1, sizeof(Engine));
	pthread_mutex_init(&e->mutex, NULL);
	pthread_cond_init(&e->posted, NULL);
	return (jlong)(intptr_t)e;
}

JNI(void, Destroy, jlong handle)
{
	ENGINE;
	for (int i = 0; i < e->queued; i++)
		(*env)->DeleteGlobalRef(env, e->queue[i]);
	pthread_mutex_destroy(&e->mutex);
	pthread_cond_destroy(&e->posted);
	free(e->queue);
	free(e->models);
	free(e);
}

JNI(jobject, ProcessFrame, jlong handle, jobject frame)
{
	ENGINE;
	jobject image = frame ? GET(Object, frame, "image", "L" PKG "PalmImage;") : NULL;
	jbyteArray data = image ? GET(Object, image, "data", "[B") : NULL;
	int w = image ? GET(Int, image, "width", "I") : 0, h = image ? GET(Int, image, "height", "I") : 0;
	if (!data || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, data) < w * h)
		return STATUS(InvalidArgument);
	int o = e->orientation, W = o % 180 ? h : w, H = o % 180 ? w : h, n = 0;
	int x0 = W, y0 = H, x1 = -1, y1 = -1;
	unsigned char *src = (unsigned char *)(*env)->GetByteArrayElements(env, data, NULL), *p = malloc(w * h);
	double sum = 0, palmSum = 0, bright;
	for (int y = 0; y < H; y++)
		for (int x = 0; x < W; x++)
		{
			int sx = o == 90 ? y : o == 180 ? w - 1 - x : o == 270 ? w - 1 - y : x;
			int sy = o == 90 ? h - 1 - x : o == 180 ? h - 1 - y : o == 270 ? x : y;
			sum += p[y * W + x] = src[sy * w + sx];
		}
	(*env)->ReleaseByteArrayElements(env, data, (jbyte *)src, JNI_ABORT);
	bright = sum / (W * H) + 32; /* a pixel this bright belongs to the palm */
	for (int y = 0; y < H; y++)
		for (int x = 0; x < W; x++)
			if (p[y * W + x] >= bright)
			{
				n++;
				palmSum += p[y * W + x];
				x0 = x < x0 ? x : x0, x1 = x > x1 ? x : x1;
				y0 = y < y0 ? y : y0, y1 = y > y1 ? y : y1;
			}
	jobjectArray palms = (*env)->NewObjectArray(env, n ? 1 : 0, Class(env, "PalmDetected"), NULL);
	e->hasPalm = n > 0;
	if (n)
	{
		int bw = ++x1 - x0, bh = ++y1 - y0, right = 0;
		float cx = (x0 + x1) / 2.0f, cy = (y0 + y1) / 2.0f;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (p[y * W + x] >= bright)
					right += x + 0.5f > cx ? 1 : x + 0.5f < cx ? -1 : 0;
		for (int i = 0; i < FEATURES; i++)
			e->palm[FEATURE + i] = p[(y0 + (int)((i / 16 + 0.5) * bh / 16)) * W + x0 + (int)((i % 16 + 0.5) * bw / 16)];
		float qx[4] = { x0, x1, x1, x0 }, qy[4] = { y0, y0, y1, y1 };
		jfloatArray ax = (*env)->NewFloatArray(env, 4), ay = (*env)->NewFloatArray(env, 4);
		(*env)->SetFloatArrayRegion(env, ax, 0, 4, qx);
		(*env)->SetFloatArrayRegion(env, ay, 0, 4, qy);
		jobject quad = New(env, "PalmQuad"), palm = New(env, "PalmDetected");
		SET(Object, quad, "x", "[F", ax);
		SET(Object, quad, "y", "[F", ay);
		memcpy(e->palm, "PLM1", 4);
		e->palmCount++;
		memcpy(e->palm + PALM_ID, &e->palmCount, 4);
		e->palm[SIDEDNESS] = right >= 0;
		SET(Int, palm, "palmID", "I", e->palmCount);
		SET(Int, palm, "frameID", "I", GET(Int, frame, "frameID", "I"));
		SET_OBJECT(palm, "quad", "PalmQuad", quad);
		SET(Long, palm, "timestamp", "J", NowMs());
		SET(Float, palm, "brightness", "F", palmSum / n / 255);
		SET(Float, palm, "quality", "F", (palmSum / n - (sum - palmSum) / (W * H - n)) / 255);
		SET(Float, palm, "readiness", "F", fminf(1, 4.0f * bw * bh / (W * H)));
		SET(Float, palm, "centerness", "F", 1 - hypotf(cx - W / 2.0f, cy - H / 2.0f) / (hypotf(W, H) / 2));
		SET(Float, palm, "sidedness", "F", (float)right / n);
		(*env)->SetObjectArrayElement(env, palms, 0, palm);
	}
	free(p);
	jobject m = New(env, "PalmsDetectedMessage");
	SET(Object, m, "palms", "[L" PKG "PalmDetected;", palms);
	Post(env, e, m);
	return STATUS(Success);
}

JNI(jobject, Model, jlong handle)
{
	ENGINE;
	if (!e->hasPalm)
		return STATUS(UnexpectedRequest);
	jobject modelID = New(env, "PalmModelID"), m = New(env, "PalmModelingResultMessage");
	Load(env, e, e->palm, modelID);
	SET(Int, m, "palmID", "I", e->palmCount);
	SET_OBJECT(m, "modelID", "PalmModelID", modelID);
	SET(Object, m, "data", "[B", Bytes(env, e->palm, MODEL_SIZE));
	Post(env, e, Message(env, ModelingStarted));
	Post(env, e, m);
	Post(env, e, Message(env, ModelingFinished));
	return STATUS(Success);
}

JNI(jobject, LoadModel, jlong handle, jbyteArray data, jobject modelID)
{
	ENGINE;
	unsigned char d[MODEL_SIZE];
	if (!data || (*env)->GetArrayLength(env, data) != MODEL_SIZE)
		return STATUS(SerializationError);
	(*env)->GetByteArrayRegion(env, data, 0, MODEL_SIZE, (jbyte *)d);
	if (memcmp(d, "PLM1", 4) || d[SIDEDNESS] > 1)
		return STATUS(SerializationError);
	if (!modelID)
		return STATUS(InvalidArgument);
	Load(env, e, d, modelID);
	return STATUS(Success);
}

JNI(jobject, UnloadModel, jlong handle, jobject modelID)
{
	FIND_MODEL;
	*m = e->models[--e->loaded];
	return STATUS(Success);
}

JNI(jobject, AddModel, jlong handle, jobject modelID)
{
	FIND_MODEL;
	m->added = 1;
	Post(env, e, Message(env, AddModel));
	return STATUS(Success);
}

JNI(jobject, RemoveModel, jlong handle, jobject modelID)
{
	FIND_MODEL;
	if (!m->added)
		return STATUS(InvalidModel);
	m->added = 0;
	Post(env, e, Message(env, RemoveModel));
	return STATUS(Success);
}

JNI(jobject, ExtractModelMask, jlong handle, jobject modelID)
{
	FIND_MODEL;
	jobject image = New(env, "PalmImage"), mask = New(env, "PalmModelMaskMessage");
	SET(Int, image, "width", "I", 16);
	SET(Int, image, "height", "I", 16);
	SET(Object, image, "data", "[B", Bytes(env, m->data + FEATURE, FEATURES));
	SET_OBJECT(mask, "modelID", "PalmModelID", modelID);
	SET_OBJECT(mask, "image", "PalmImage", image);
	Post(env, e, mask);
	return STATUS(Success);
}

JNI(jobject, Match, jlong handle, jobjectArray probe)
{
	ENGINE;
	int n = probe ? (*env)->GetArrayLength(env, probe) : 0;
	if (!n)
		return STATUS(InvalidArgument);
	Model *probes[n];
	for (int i = 0; i < n; i++)
		if (!(probes[i] = Find(env, e, (*env)->GetObjectArrayElement(env, probe, i))))
			return STATUS(InvalidModel);
	Post(env, e, Message(env, MatchingStarted));
	for (int i = 0; i < n; i++)
	{
		Model *p = probes[i], *best = NULL;
		float bestScore = -1;
		for (int j = 0; j < e->loaded; j++)
		{
			int diff = 0;
			if (!e->models[j].added)
				continue;
			for (int k = FEATURE; k < MODEL_SIZE; k++)
				diff += abs(p->data[k] - e->models[j].data[k]);
			float score = 1 - diff / (float)FEATURES / 255;
			if (score > bestScore)
				best = &e->models[j], bestScore = score;
		}
		if (!best)
			continue;
		jobject m = New(env, "PalmMatchingResultMessage");
		int palmID;
		memcpy(&palmID, p->data + PALM_ID, 4);
		SET(Int, m, "palmID", "I", palmID);
		SET_OBJECT(m, "modelID", "PalmModelID", FillModelID(env, New(env, "PalmModelID"), best));
		SET(Float, m, "score", "F", bestScore);
		SET(Boolean, m, "result", "Z", bestScore >= matchThreshold);
		Post(env, e, m);
	}
	Post(env, e, Message(env, MatchingFinished));
	return STATUS(Success);
}

JNI(jobject, SetCameraOrientation, jlong handle, jint orientation)
{
	ENGINE;
	if (orientation != 0 && orientation != 90 && orientation != 180 && orientation != 270)
		return STATUS(InvalidArgument);
	e->orientation = orientation;
	return STATUS(Success);
}

JNI(jobject, EnableTestMode, jlong handle)
{
	ENGINE;
	e->testMode = 1;
	return STATUS(Success);
}

JNI(jobject, WaitMessage, jlong handle)
{
	ENGINE;
	struct timespec until;
	clock_gettime(CLOCK_REALTIME, &until);
	until.tv_sec += 1;
	pthread_mutex_lock(&e->mutex);
	while (!e->queued && !e->testMode && !pthread_cond_timedwait(&e->posted, &e->mutex, &until))
		;
	jobject m = NULL;
	if (e->queued)
	{
		m = e->queue[0];
		memmove(e->queue, e->queue + 1, --e->queued * sizeof(jobject));
	}
	pthread_mutex_unlock(&e->mutex);
	if (!m)
	{
		m = Message(env, None);
		SET_OBJECT(m, "status", "PalmStatus", STATUS(Timeout));
		return m;
	}
	jobject local = (*env)->NewLocalRef(env, m);
	(*env)->DeleteGlobalRef(env, m);
	return local;
}
