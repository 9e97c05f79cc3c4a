/* Stand-in for the card vision engine (libfeaturedetector) whose natives CardDeck declares. Instead
 * of image features it keeps a fingerprint of each card image, a hash of its bytes, under the card's
 * tracking id; a frame matches a card when its bytes have the same fingerprint. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>

#define MAX_CARDS 4096

static struct { uint64_t fingerprint; jint trackingID; } cards[MAX_CARDS];
static int cardCount = 0;
static pthread_mutex_t cardsLock = PTHREAD_MUTEX_INITIALIZER;

/* FNV-1a hash of the bytes of a Java byte array. */
static uint64_t fingerprint(JNIEnv *env, jbyteArray bytes) {
    jsize length = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    uint64_t hash = 14695981039346656037ULL;
    for (jsize i = 0; i < length; i++) {
        hash ^= (uint8_t) data[i];
        hash *= 1099511628211ULL;
    }
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return hash;
}

/* Keeps the image's fingerprint under the tracking id; the first card of a deck drops those kept before. */
JNIEXPORT void JNICALL Java_com_draratro_psexp2016_CardDeck_genDescriptor(JNIEnv *env, jobject self,
        jint trackingID, jbyteArray image, jboolean first) {
    uint64_t hash = fingerprint(env, image);
    pthread_mutex_lock(&cardsLock);
    if (first) {
        cardCount = 0;
    }
    if (cardCount < MAX_CARDS) {
        cards[cardCount].fingerprint = hash;
        cards[cardCount].trackingID = trackingID;
        cardCount++;
    }
    pthread_mutex_unlock(&cardsLock);
}

/* Returns the tracking id of the card that the frame shows, else -1. */
JNIEXPORT jint JNICALL Java_com_draratro_psexp2016_CardDeck_runDetector(JNIEnv *env, jobject self,
        jbyteArray frame, jint height, jint width) {
    uint64_t hash = fingerprint(env, frame);
    jint found = -1;
    pthread_mutex_lock(&cardsLock);
    for (int i = 0; i < cardCount && found < 0; i++) {
        if (cards[i].fingerprint == hash) {
            found = cards[i].trackingID;
        }
    }
    pthread_mutex_unlock(&cardsLock);
    return found;
}
